package com.sytanex.nebulos.core.nsmbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;
import com.sytanex.nebulos.core.EngineRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** An XCI launched from the library reaches NsmbuActivity, which checks the extracted game, the firmware's Mii data and the 4:3 menus, then starts the core on its surface. */
@RunWith(RobolectricTestRunner.class)
public class NsmbuActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aFinishedDumpStartsTheCoreOnceTheSurfaceIsLive() throws Exception {
        NativeDir.install();
        // What a finished first launch leaves: the extracted game, the Mii archive and the 4:3 menus stamped for this romfs.
        File game = new File(context.getExternalFilesDir(null), "native-dumps/0100EA80032EA000");
        write(new File(game, "exefs/main"), "main");
        write(new File(game, "romfs.bin"), "romfs");
        write(new File(game, "nsmbu-dump.json"), "{\"romfsBytes\":5}");
        File data = new File(context.getFilesDir(), "nsmbu");
        write(new File(data, "sysdata/0100000000000802.romfs"), "mii");
        write(new File(data, "mods43/romfs/Pack/Layout.pack"), "pack");
        write(new File(data, "mods43/version"), "1 5");
        Intent intent = NsmbuCore.INSTANCE.launchIntent(context, new LaunchRequest("/games/nsmbu.xci", null, System.SWITCH, false, null, null));
        assertEquals("/games/nsmbu.xci", intent.getStringExtra(NsmbuCore.EXTRA_ROM_PATH));

        NsmbuActivity activity = Robolectric.buildActivity(NsmbuActivity.class, intent).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("nsmbu-prepare")) t.join(30_000);
        EngineRuns.awaitEngine();
        // Prepared, but the core waits for its surface.
        assertTrue(ShadowLog.getLogsForTag("NsmbuActivity").stream().noneMatch(l -> l.msg.startsWith("prepare")));
        assertTrue(EngineRuns.shows(activity, "Starting New Super Mario Bros. U Deluxe"));
        SurfaceView screen = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        activity.surfaceChanged(screen.getHolder(), 0, 1280, 960);
        // The core reports it started: the loading screen goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(EngineRuns.shows(activity, "Starting New Super Mario Bros. U Deluxe"));
    }
}
