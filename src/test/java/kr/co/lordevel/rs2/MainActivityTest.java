/*
 * Robolectric tests for MainActivity that check how it clears the "STACKED_MESSAGE" preference on
 * create and resume, shows a Play Services dialog and finishes when that dialog ends, and forwards
 * permission results and hack reports to Unity. The Unity class in this build logs each message
 * under the tag "Unity", so the tests read those logs back to see what reached Unity.
 */
package kr.co.lordevel.rs2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the tests expect the activity to read and write this same preference
     * file.
     */
    final SharedPreferences prefs = app.getSharedPreferences("REDSTONE2", 0);

    /**
     * setup() drives the activity through create, start and resume before returning it.
     */
    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Joins every "Unity" log message with a trailing newline, so the result is "" when nothing
     * was sent.
     */
    String unityMessages() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void launchClearsStackedMessageAndShowsPlayServicesDialog() {
        prefs.edit().putString("STACKED_MESSAGE", "old").commit();
        // Only create() runs, which shows that onCreate alone clears the message and shows the
        // dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("", prefs.getString("STACKED_MESSAGE", null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.verifyPlayServices());
        dialog.cancel();
        // Idling runs the work the cancel posted, and only then can isFinishing() be checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unresolvablePlayServicesErrorShowsAlertThatOnlyOkFinishes() throws Exception {
        // An open install session for the services package, together with an installed store
        // package, is the setup the test expects to yield a SERVICE_UPDATING alert.
        PackageInstaller.SessionParams update = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        update.setAppPackageName("com.google.android.gms");
        app.getPackageManager().getPackageInstaller().createSession(update);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        MainActivity activity = launch();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SERVICE_UPDATING", shadowOf(alert).getMessage());
        // Because the alert can't be cancelled, the positive button is the only way it ends.
        assertFalse(shadowOf(alert).isCancelable());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeChecksAgainAndClearsStackedMessage() {
        // Pausing after setup makes the next resume() a second run of the check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        Dialog first = ShadowDialog.getLatestDialog();
        prefs.edit().putString("STACKED_MESSAGE", "old").commit();
        controller.resume();
        assertEquals("", prefs.getString("STACKED_MESSAGE", null));
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionResultsReachUnityOnlyForRequestCodeZero() {
        MainActivity activity = launch();
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // These are PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1).
        int[] results = {0, -1};
        activity.onRequestPermissionsResult(1, permissions, results);
        assertEquals("", unityMessages());
        activity.onRequestPermissionsResult(0, permissions, results);
        assertEquals("AndroidManager.onPermited: android.permission.CAMERA\n"
                + "AndroidManager.onNotPermited: android.permission.RECORD_AUDIO\n", unityMessages());
    }

    @Test
    public void hackDetectionReachesUnityOnUiThread() throws InterruptedException {
        MainActivity activity = launch();
        Thread detector = new Thread(() -> {
            activity.OnHackDetected(255, "speed");
            activity.OnHackDetected(-1, "memory");
        });
        detector.start();
        detector.join();
        // Nothing is logged until the main looper idles, so the reports were posted to the UI
        // thread rather than sent from the detector thread.
        assertEquals("", unityMessages());
        ShadowLooper.idleMainLooper();
        // Codes are shown as eight uppercase hex digits: 255 becomes 000000FF, and -1 becomes
        // FFFFFFFF through two's complement.
        assertEquals("AndroidManager.xignCodeHackDetected: 000000FF|speed\n"
                + "AndroidManager.xignCodeHackDetected: FFFFFFFF|memory\n", unityMessages());
    }
}
