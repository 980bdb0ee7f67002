package com.sytanex.nebulos.core.wwhd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.SystemClock;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Foreground service that keeps the app alive while a game is being prepared. */
public final class WwhdKeepAliveService
extends Service {
    private static final String CHANNEL = "wwhd_prepare";
    private static final int ID = 4242;
    /**
     * volatile so that the polling loop in stop sees the writes made in onCreate and onStartCommand
     * on another thread.
     */
    private static volatile boolean foreground;
    public static final Companion Companion = new Companion(null);

    public static void start(Context context) { Companion.start(context); }

    public static void stop(Context context) { Companion.stop(context); }

    private final void goForeground() {
        this.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Preparing a game", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL).setContentTitle("Nebulos: preparing Wind Waker HD").setContentText("First launch only. Keep going in the background.")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build();
        this.startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.goForeground();
        foreground = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command calls startForeground again, as a service started with
        // startForegroundService must do.
        this.goForeground();
        foreground = true;
        // The system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context) {
            // Cleared before starting so that stop waits for this start's onStartCommand, not an
            // earlier one.
            WwhdKeepAliveService.foreground = false;
            try {
                // A failed start is ignored; preparation goes on without the keep-alive.
                context.startForegroundService(new Intent(context, WwhdKeepAliveService.class));
            }
            catch (Throwable throwable) {
            }
        }

        /** Waits up to five seconds for the service to reach the foreground, then stops it. */
        public final void stop(Context context) {
            // Stopping a service started with startForegroundService before it calls
            // startForeground raises an error, so stop waits up to five seconds and polls every 25
            // ms.
            long deadline = SystemClock.uptimeMillis() + 5000;
            while (!WwhdKeepAliveService.foreground) {
                if (SystemClock.uptimeMillis() >= deadline) break;
                try {
                    Thread.sleep(25L);
                }
                catch (Throwable throwable) {}
            }
            try {
                context.stopService(new Intent(context, WwhdKeepAliveService.class));
            }
            catch (Throwable throwable) {
            }
        }
    }
}
