package com.galdelor.micro_pallet.model;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Makes timestamped CSV log files under the app's private files directory and remembers each one
 * in creation order.
 */
public class PSCFilesStorage {

    /**
     * Zero-length array used only as a lock object for synchronized blocks; this class never locks
     * it itself.
     */
    public static final Object[] DATA_LOCK = new Object[0];
    public static final String kFileStorage = "kFileStorage";
    public static final String endOfLine = "\r\n";
    public static final String columnSeparator = ",";
    public static final String DIR_FILES = "/LOG_DATA/";
    public static final String LOG_FILE_NAME = "galdelor_log_data_";
    public static final String FILE_TYPE_CSV = ".csv";
    private final String TAG = getClass().getSimpleName();
    private List<File> logFilesList;

    public PSCFilesStorage() {
        logFilesList = new ArrayList<>();
    }

    public void addFilesToLogList(File file) {
        logFilesList.add(file);
    }

    /**
     * Name looks like galdelor_log_data_<yyyy-MM-dd>_14.05.09.csv, with dots so the time stays valid
     * in a file name. Only the File object is made here; the file appears on first write.
     */
    public File createLogFile(Context context) {
        // create Date in String
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = sdf.format(new Date());
        // create Time in String
        SimpleDateFormat stf = new SimpleDateFormat("HH.mm.ss", Locale.getDefault());
        String time = stf.format(new Date());
        // create file Name for *.csv file. *.csv file type
        String fileName = LOG_FILE_NAME + date + "_" + time + FILE_TYPE_CSV;
        // path in app's directory , with DIR_FILE
        File dirs = new File(context.getFilesDir().getAbsolutePath() + DIR_FILES);

        dirs.mkdirs();
        File newFile = new File(dirs, fileName);
        // Two files made in the same second get the same name, and both entries stay in the list.
        addFilesToLogList(newFile);
        return newFile;

    }

    /**
     * Rewrites the file without its last numLines lines, ending every kept line in CRLF. A
     * numLines above the line count throws IndexOutOfBoundsException before the writer opens,
     * leaving the file untouched.
     */
    public void removeLastLine(File file, int numLines) throws IOException {
        // write file to buffer
        List<String> linesInFile = new LinkedList<>();
        Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8");
        while (scanner.hasNextLine())
            linesInFile.add(scanner.nextLine());
        scanner.close();
        // remove line
        for (int i = 0; i < numLines; i++)
            linesInFile.remove(linesInFile.size() - 1);
        // rewrite file with new data
        BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
        for (String temp : linesInFile) {
            bw.write(temp + endOfLine);
        }
        bw.flush();
        // close write stream
        bw.close();
    }

    public List<File> getLogFilesList() {
        return logFilesList;
    }
}
