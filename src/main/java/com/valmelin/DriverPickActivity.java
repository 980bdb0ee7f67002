package com.valmelin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import unnamed.CheckThread;
import unnamed.CommonUtils;

/**
 * Lets the user pick a driver package file, installs it off the UI thread and then relaunches the
 * app so that the new driver is used.
 */
public class DriverPickActivity extends Activity {
    private static final int REQ_DRIVER = 1;

    private void restartWithDriverNow(String path) {
        if (path.isEmpty()) {
            // The picked file was not a driver package.
            Toast.makeText(this, R.string.driver_not_a_package, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Log.i("ValmeLin", "shortcut: driver " + path);
        // Relaunch the app in a new task and end this process, even without a launch intent.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TASK drops the old task so the app starts fresh; it only takes effect together
            // with NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        // Exiting ends this process, so the relaunched app starts in a new one.
        System.exit(0);
    }

    public static void restartWithDriver(DriverPickActivity activity, String path) {
        activity.restartWithDriverNow(path);
    }

    private void installDriverFromUriNow(Uri uri) {
        // This runs on the worker thread; the result is handled on the UI thread.
        String name = ValmeLinActivity.installDriver(this, uri);
        runOnUiThread(new CheckThread(10, this, name));
    }

    public static void installDriverFromUri(DriverPickActivity activity, Uri uri) {
        activity.installDriverFromUriNow(uri);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only open the picker on a fresh start, not after a recreate.
        if (bundle != null) return;
        // Any file type is offered; whether it is a driver package shows only after the install.
        Intent intent = CommonUtils.createTypedIntent(Intent.ACTION_OPEN_DOCUMENT, Intent.CATEGORY_OPENABLE, "*/*");
        // With no app to pick documents the launch throws; finishing avoids an empty activity.
        try {
            startActivityForResult(intent, REQ_DRIVER);
        } catch (Exception e) {
            Log.e("ValmeLin", "driver picker: " + e);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both RESULT_OK and non-null data are required, and the data may still hold no Uri.
        Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
        if (requestCode == REQ_DRIVER && uri != null) {
            // Install off the UI thread.
            new Thread(new CheckThread(7, this, uri), "driver").start();
        } else {
            // Cancelled or nothing picked.
            finish();
        }
    }
}
