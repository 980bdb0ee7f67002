/*
 * Keeps a long build alive as a foreground service. start asks the system to launch it, and
 * onStartCommand posts the notification, enters the foreground and takes a partial wake lock.
 * progress reposts that notification while the build runs, and stop resets the value and ends the
 * service, whose onDestroy releases the lock. The static fields are shared across calls and
 * service instances in one process.
 */
package com.valmelin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Foreground service that keeps a running build alive with the screen off: it shows the build's
 * progress notification and holds a partial wake lock.
 */
public class BuildService extends Service {
    private static final String TAG = "ValmeLin";
    private static final String CHANNEL = "build";
    /**
     * Shared by startForeground and notify, so progress updates replace the foreground
     * notification rather than adding another.
     */
    private static final int ID = 1;

    /**
     * -1 stands for an indeterminate bar. onStartCommand reads this field, so a restarted service
     * shows the last value reached.
     */
    private static int shown = -1;
    private static PowerManager.WakeLock wake;

    /**
     * A negative value gives progress 0 with indeterminate on, while 42 gives 42 of 100. With no
     * launch intent there is no tap action.
     */
    private static Notification notification(Context context, int permille) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent intent = open == null ? null : PendingIntent.getActivity(
                context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.build_title))
                .setContentText(context.getString(R.string.build_text))
                .setProgress(100, Math.max(permille, 0), permille < 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(intent)
                .build();
    }

    /**
     * Shows the build progress, 0 to 100, or an indeterminate bar for a negative value. The
     * notification is only updated when the value changes.
     */
    public static void progress(Context context, int permille) {
        // Because shown begins at -1 and stop resets it to -1, a first call with -1 posts nothing;
        // onStartCommand has already shown that bar.
        if (permille == shown) return;
        shown = permille;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ID, notification(context, permille));
    }

    /**
     * Starts the service in the foreground; a failure is only logged.
     */
    public static void start(Context context) {
        try {
            context.startForegroundService(new Intent(context, BuildService.class));
        } catch (Exception e) {
            Log.w(TAG, "build service: " + e);
        }
    }

    public static void stop(Context context) {
        shown = -1;
        context.stopService(new Intent(context, BuildService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.build_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification note = notification(this, shown);
        try {
            // If this throws, it is only logged, and the wake lock is still acquired.
            startForeground(ID, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception e) {
            Log.w(TAG, "build service: not in the foreground: " + e);
        }
        // Keep the CPU on during the build, for at most four hours.
        if (wake == null) {
            PowerManager pm = getSystemService(PowerManager.class);
            if (pm != null) wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "totkrecomp:build");
        }
        // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms. The isHeld check keeps the counted
        // lock at one acquisition, so one release frees it.
        if (wake != null && !wake.isHeld()) wake.acquire(4L * 60 * 60 * 1000);
        Log.i(TAG, "build service: on (the build goes on with the screen off)");
        // The system will not recreate the service after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A lock already released by its timeout is skipped, since releasing an unheld counted
        // lock throws.
        if (wake != null && wake.isHeld()) wake.release();
        Log.i(TAG, "build service: off");
        super.onDestroy();
    }
}
