package com.galdelor.micro_pallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import standin.Phone;

/** ACRA keeps its first application for good, so this test gets a class loader of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.acra")
public class CrashReportTest {

    @Test
    public void aCrashOffersTheReportDialog() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // PSCApp hands every uncaught exception to ACRA.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        // ACRA shows its toast for 3 s of the phone's time, then the dialog.
        for (int i = 0; i < 300 && app.peekNextStartedActivity() == null; i++) {
            Phone.run(500);
            Thread.sleep(100);
        }
        assertEquals(CrashReportDialog.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
