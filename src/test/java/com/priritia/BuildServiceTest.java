package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildServiceTest {
    @Test
    public void aBuildRunsInTheForegroundWithItsProgressNotification() {
        PririTiaActivity activity = Robolectric.buildActivity(PririTiaActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // The calls the native build makes.
        PririTiaActivity.buildServiceStart();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BuildService.class.getName(), started.getComponent().getClassName());
        BuildService service = Robolectric.buildService(BuildService.class, started).create().startCommand(0, 1).get();
        PririTiaActivity.buildServiceProgress(40);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification note = shadowOf(nm).getNotification(1);
        assertEquals(activity.getString(R.string.build_title), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(40, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(activity.getString(R.string.build_channel), nm.getNotificationChannel("build").getName());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        PririTiaActivity.buildServiceStop();
        assertEquals(BuildService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
