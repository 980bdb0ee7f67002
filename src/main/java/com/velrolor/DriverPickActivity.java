package com.velrolor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import unnamed.CheckThread;
import unnamed.CommonUtils;

/**
 * elegir el controlador por selector; la instalación vive en VelroLorActivity.installDriver.
 */
public class DriverPickActivity extends Activity {

    /**
     * onActivityResult only acts on a result carrying this code.
     */
    private static final int REQ_DRIVER = 1;

    // puentes estáticos hacia los pasos que corren desde CheckThread.
    public static void launchShortcutFrom(DriverPickActivity owner, String pack) {
        owner.launchShortcut(pack);
    }

    public static void installAndReportFrom(DriverPickActivity owner, Uri uri) {
        owner.installAndReport(uri);
    }

    // con el paquete instalado se relanza la app en una tarea nueva y se cierra este proceso; sin paquete, se avisa y se sale.
    private void launchShortcut(String pack) {
        if (pack.isEmpty()) {
            Toast.makeText(this, R.string.driver_not_a_package, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        android.util.Log.i("VelroLor", "shortcut: driver " + pack);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        // the process ends even when no launch intent was found; the relaunched task comes up in a
        // new process.
        System.exit(0);
    }

    private void installAndReport(Uri uri) {
        // the result string goes back through runOnUiThread, so the report is shown on the UI
        // thread.
        final String result = VelroLorActivity.installDriver(this, uri);
        runOnUiThread(new CheckThread(12, this, result));
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // a cancelled picker or an empty result gives a null uri and just closes the activity.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == REQ_DRIVER && uri != null) new Thread(new CheckThread(9, this, uri), "driver").start();
        else finish();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) return; // el selector sigue abierto: que no se apile otro encima al recrearse
        try {
            // with no app able to answer the picker, the activity closes instead of staying empty.
            startActivityForResult(CommonUtils.createTypedIntent("android.intent.action.OPEN_DOCUMENT", "android.intent.category.OPENABLE", "*/*"), REQ_DRIVER);
        } catch (Exception e) {
            android.util.Log.e("VelroLor", "driver picker: " + e);
            finish();
        }
    }
}
