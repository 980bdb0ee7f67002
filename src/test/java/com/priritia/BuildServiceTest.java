/*
 * Robolectric test that the activity, started with no game code on disk, gets the engine to build
 * it through BuildService. Once the engine has finished, the test checks the built library, the
 * service's start and stop, and its notification title at full progress. It then runs the service
 * itself from the recorded intent to check its channel name and its foreground id.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.core.EngineRuns;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildServiceTest {
    @Test
    public void theEngineBuildsTheGameCodeInTheForegroundWithItsProgressNotification() throws Exception {
        NativeDir.install();
        PririTiaActivity activity = Robolectric.buildActivity(PririTiaActivity.class).setup().get();
        // Blocks until the engine's work ends, so the file, service and notification checks below
        // see its final state.
        EngineRuns.awaitEngine();
        Application app = RuntimeEnvironment.getApplication();

        // There was no game code: the engine built it under the build service, which it started and stopped.
        assertTrue(new File(app.getFilesDir(), "res/totkgame.so").isFile());
        // The shadow keeps queues of started and stopped services, and each call takes the next
        // entry.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BuildService.class.getName(), started.getComponent().getClassName());
        assertEquals(BuildService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Id 1 is the same id the service is later shown to use for its foreground notification.
        Notification note = shadowOf(nm).getNotification(1);
        assertEquals(activity.getString(R.string.build_title), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100, note.extras.getInt(Notification.EXTRA_PROGRESS));

        // Robolectric only records started services and does not run them, so the service is built
        // here from that same intent.
        BuildService service = Robolectric.buildService(BuildService.class, started).create().startCommand(0, 1).get();
        assertEquals(activity.getString(R.string.build_channel), nm.getNotificationChannel("build").getName());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }
}
