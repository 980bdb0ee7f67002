/*
 * Runs as a started foreground service that shows one ongoing, low-importance notification titled
 * with the game name, which opens the app when tapped. Each onStartCommand rebuilds the channel
 * and notification and calls startForeground with the same ID. A repeated start therefore replaces
 * the notification instead of adding one. The subclasses add nothing; they only give each managed
 * process its own service class.
 */
package com.sytanex.nebulos.api.keepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import kotlin.text.StringsKt;
import unnamed.Failure;
import unnamed.Nullability;
import kotlin.Unit;

/** The keep-alive behavior: a low-importance ongoing notification while a game runs. */
public class KeepAliveService extends Service {

    public static final String TAG = "NebulosKeepAlive";

    /** Intent extra: the game title shown in the notification. */
    public static final String EXTRA_TITLE = "title";

    /** Id of the keep-alive notification. */
    public static final int ID = 0x100b;
    public static final String CHANNEL = "nebulos_keepalive";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        // A missing intent or extra leaves an empty title, which the builder shows as "Game
        // running". isBlank also sends a whitespace-only title there.
        if (title == null) title = "";

        // Low importance: a quiet persistent entry, no sound, no heads-up banner.
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Running game", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        // Creating a channel whose id already exists keeps the existing one, so repeating this on
        // every start adds no second channel.
        nm.createNotificationChannel(channel);

        // Tapping the notification reopens the app.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent the notification gets no content intent, and tapping it does
        // nothing.
        PendingIntent open = launch != null
                ? PendingIntent.getActivity(this, 0, launch,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : null;

        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(StringsKt.isBlank(title) ? "Game running" : title)
                .setContentText("Tap to return to the game")
                .setOngoing(true)
                .setContentIntent(open)
                .build();

        Object placed;
        try {
            // Foreground with the special-use service type.
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            placed = Unit.INSTANCE;
        } catch (Throwable t) {
            placed = new Failure(t);
        }
        Throwable failure = Nullability.exceptionOrNull(placed);
        if (failure != null) Log.w(TAG, "could not go foreground", failure);

        // If the process is killed, the system does not recreate the service by itself; the next
        // start intent brings it back.
        return START_NOT_STICKY;
    }
}
