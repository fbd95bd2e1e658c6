/*
 * Extends the Unity player activity to check Google Play services on each create and resume, and
 * to empty a stored STACKED_MESSAGE preference at those same points. Permission results and
 * hack-detection reports are passed to the Unity object "AndroidManager" through UnitySendMessage.
 * If Play services are unavailable, a resolvable error shows the platform's error dialog, which
 * finishes the activity when cancelled. Any other error shows an alert that cannot be cancelled,
 * and its OK button finishes the activity.
 */
package kr.co.lordevel.rs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    static final String LOG_TAG = "rs2";

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate (savedInstanceState);

        // Runs before the Play services check, so the stored value is emptied even if an error
        // dialog later finishes the activity.
        clearStackedMessage();

        verifyPlayServices();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The check also runs on every resume, so if Play services are still unavailable when the
        // user returns, the dialog is shown again.
        verifyPlayServices();

        clearStackedMessage();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        // Only request code 0 is handled; results for any other code are dropped.
        switch (requestCode) {
            case 0: {
                // permissions and grantResults are parallel arrays, so index i in one matches
                // index i in the other. An empty result sends nothing.
                for (int i = 0, max = permissions.length; i < max; ++i) {
                    int result = grantResults[i];
                    String permission = permissions[i];

                    if ( result == PackageManager.PERMISSION_GRANTED ) {
                        Log.d(LOG_TAG, "Permission granted: " + permission);

                        // 유니티에서 사용할 수 있도록 전송한다
                        UnityPlayer.UnitySendMessage("AndroidManager", "onPermited", permission);

                    } else {
                        Log.d(LOG_TAG, "Permission denied: " + permission);

                        // 유니티에서 사용할 수 있도록 전송한다
                        UnityPlayer.UnitySendMessage("AndroidManager", "onNotPermited", permission);

                    }
                }
            }
        }
    }

    /**
     * Formats code as eight uppercase hex digits, zero-padded, then a pipe and the description.
     * For example, 255 with "x" gives "000000FF|x", and -1 gives "FFFFFFFF|x". runOnUiThread runs
     * the send at once on the UI thread and posts it from any other thread.
     */
    public void OnHackDetected( final int code, final String description )
    {
        final String str = String.format("%08X|%s", code, description);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("AndroidManager", "xignCodeHackDetected", str);
            }
        });
    }

    // --------------------------------------------------------------------------------
    // XignCode3 Client Stuffs
    // --------------------------------------------------------------------------------
    public void OnLog( final String msg )
    {
    }

    public int SendPacket( final byte[] packet )
    {
        return 0;
    }

    /**
     * Returns true only on SUCCESS. Both error paths return false while their dialog is still
     * open.
     */
    public boolean verifyPlayServices() {
        boolean result = false;
        Log.d(LOG_TAG, "GooglePlayServiceUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE: " +
                GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        int gpsResult = gaa.isGooglePlayServicesAvailable(this);
        Log.d(LOG_TAG, "isGooglePlayServicesAvailable: " +
                gpsResult);

        if (gpsResult == ConnectionResult.SUCCESS) {
            // OK!
            result = true;
        } else if (gaa.isUserResolvableError(gpsResult)) {
            // Passes 0 as the dialog's request code. Cancelling the dialog, for example with the
            // back button, finishes the activity.
            Dialog dlg = gaa.getErrorDialog(this,
                    gpsResult,
                    0,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });

            dlg.show();
        } else {
            String message = gaa.getErrorString(gpsResult);
            Log.e(LOG_TAG, "verifyPlayServices: " + message);
            alertAndDie(message);
        }

        return result;
    }

    private void alertAndDie(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Because the alert cannot be cancelled, OK is the only way to close it, and OK always
        // finishes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private void clearStackedMessage() {
        // Writes an empty string under the same key instead of removing the key.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("REDSTONE2", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("STACKED_MESSAGE", "");
        // commit writes synchronously and returns a success flag, which is ignored here.
        edit.commit();
    }
}
