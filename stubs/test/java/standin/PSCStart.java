/*
 * The start command's host: starts PSCMainActivity under Robolectric as the launcher does, with two
 * stand-in sensors advertising and the events stand-in running, lets 30 s of the app's time pass,
 * prints the main screen's texts and writes its screenshot to target/main-screen.png.
 * Run: mvn -B test -Dtest=PSCStart -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false
 */
package standin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelor.micro_pallet.PSCMainActivity;
import com.galdelor.micro_pallet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PSCStart {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        EventsServerStandIn server = new EventsServerStandIn();
        new SensorStandIn("C0:1D:00:00:00:01");
        new SensorStandIn("C0:1D:00:00:00:02").temperature = 10;
        PSCMainActivity activity = Robolectric.buildActivity(PSCMainActivity.class, launcherIntent()).setup().get();
        Phone.run(30000);

        System.out.println(text(activity.findViewById(R.id.sync_status)));
        System.out.println(text(activity.findViewById(R.id.pallets_number)));
        ListView list = (ListView) activity.findViewById(R.id.devices_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(text(list.getChildAt(i)));
        }
        System.out.println("Events received by the server: " + server.events.size());
        server.stop();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.galdelor.micro_pallet", PSCMainActivity.class.getName());
    }

    /** The texts of a view and of the views in it, joined by " | ". */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    texts.append(texts.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return texts.toString();
    }
}
