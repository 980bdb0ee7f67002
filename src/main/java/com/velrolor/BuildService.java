package com.velrolor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * un servicio en primer plano mientras una compilación trabaja, con su notificación de progreso y un wake lock parcial.
 */
public class BuildService extends Service {

    private static final String TAG = "VelroLor";

    private static final String CHANNEL = "build";

    private static final int ID = 1;

    private static PowerManager.WakeLock wake;

    /**
     * -1 means no percentage yet: the bar stays indeterminate, and any real percentage differs
     * from it, so the first call always repaints.
     */
    private static int shown = -1;

    private static Notification notification(Context ctx, int pct) {
        // la notificación de la compilación, con su progreso; al tocarla se abre la app.
        android.content.Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // with no launch intent for the package, the notification has no tap action.
        PendingIntent open = launch == null ? null : PendingIntent.getActivity(ctx, 0, launch,
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(ctx.getString(R.string.build_title))
                .setContentText(ctx.getString(R.string.build_text))
                .setProgress(100, Math.max(pct, 0), pct < 0) // hasta el primer porcentaje es indeterminada
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .build();
    }

    public static void progress(Context ctx, int pct) {
        if (pct == shown) return; // el mismo porcentaje no se vuelve a pintar
        shown = pct;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ID, notification(ctx, pct));
    }

    public static void start(Context ctx) {
        // si el sistema no deja arrancarlo en primer plano, la app no cae por eso: sólo se anota.
        try {
            ctx.startForegroundService(new Intent(ctx, BuildService.class));
        } catch (Exception e) {
            android.util.Log.w(TAG, "build service: " + e);
        }
    }

    public static void stop(Context ctx) {
        // reset so the next build opens indeterminate and its first percentage is painted even if
        // it equals this build's last one.
        shown = -1;
        ctx.stopService(new Intent(ctx, BuildService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // wake locks count references and throw when released unheld; the four-hour timeout may
        // already have let it go.
        if (wake != null && wake.isHeld()) wake.release();
        android.util.Log.i(TAG, "build service: off");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // the channel must exist before startForeground posts on it; creating it again with the
        // same id leaves the existing one.
        if (nm != null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.build_channel), NotificationManager.IMPORTANCE_LOW));
        Notification n = notification(this, shown); // nace con el progreso que hubiera ya
        try {
            // if this fails, the service still runs and takes the wake lock, but not in the
            // foreground.
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception e) {
            android.util.Log.w(TAG, "build service: not in the foreground: " + e);
        }
        // static and made once, so every start reuses the same lock.
        if (wake == null) {
            PowerManager pm = getSystemService(PowerManager.class);
            if (pm != null) wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "botwrecomp:build");
        }
        // 4 × 60 × 60 × 1000 = 14,400,000 ms; acquiring only when not held keeps repeated starts
        // from piling up counts.
        if (wake != null && !wake.isHeld()) wake.acquire(4 * 60 * 60 * 1000L); // tope de cuatro horas
        android.util.Log.i(TAG, "build service: on (the build goes on with the screen off)");
        return START_NOT_STICKY; // si lo mata el sistema, no se reanima
    }
}
