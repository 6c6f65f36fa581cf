/*
 * Application subclass that starts ACRA crash reporting as the process starts, using the report
 * settings declared on the class.
 */
package com.galdelor.micro_pallet.app;

import android.app.Application;

import com.galdelor.micro_pallet.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports open a dialog built from the named string resources and carry only the listed
 * fields, such as version, build and stack trace.
 */
@ReportsCrashes(
        formKey = "",
        mailTo = "crashlog@pallet.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = 0,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogOkToast = R.string.crash_dialog_ok_toast,

        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PACKAGE_NAME,
                ReportField.REPORT_ID,
                ReportField.BUILD,
                ReportField.STACK_TRACE,
        }
)
public class PSCApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// ACRA.init is called just after super.onCreate, so reporting is active for the rest of
		// startup.
		ACRA.init(this);
	}
}
