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

import unnamed.SwitchDumps;

/** An XCI launched from the library reaches NsmbuActivity, which extracts the game and the firmware's Mii data, checks the 4:3 menus, then starts the core on its surface. */
@RunWith(RobolectricTestRunner.class)
public class NsmbuActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aFirstLaunchExtractsTheGameAndTheFirmwaresMiiDataChecksTheLayoutsThenStartsTheCoreOnceTheSurfaceIsLive() throws Exception {
        // The keys and the XCI, whose game romfs holds a made-up Layout.pack (none of the game's layouts); the firmware's Mii data NCA.
        File xci = SwitchDumps.xci(context, "nsmbu.xci", SwitchDumps.buildId(NsmbuFiles.class, "MAIN_BUILD_ID"), null);
        File registered = new File(context.getExternalFilesDir(null), "nand/system/Contents/registered");
        registered.mkdirs();
        SwitchDumps.zip(new File(registered, "mii.nca"), "header", "Title ID: 0100000000000802\nContent Type: Data\n".getBytes(), "romfs/NXMii.dat", "mii".getBytes());
        File data = new File(context.getFilesDir(), "nsmbu");
        Intent intent = NsmbuCore.INSTANCE.launchIntent(context, new LaunchRequest(xci.getPath(), null, System.SWITCH, false, null, null));
        assertEquals(xci.getPath(), intent.getStringExtra(NsmbuCore.EXTRA_ROM_PATH));

        // The first launch reads the pack out of the game's RomFS image and finds it is not the game's.
        NsmbuActivity first = Robolectric.buildActivity(NsmbuActivity.class, intent).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("nsmbu-prepare")) t.join(30_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineRuns.shows(first, "the game's layouts are not the expected ones"));
        File game = new File(context.getExternalFilesDir(null), "native-dumps/0100EA80032EA000");
        File romfs = new File(game, "romfs.bin");
        assertEquals("{\"romfsBytes\":" + romfs.length() + "}", new String(Files.readAllBytes(new File(game, "nsmbu-dump.json").toPath()), StandardCharsets.UTF_8));
        String mii = new String(Files.readAllBytes(new File(data, "sysdata/0100000000000802.romfs").toPath()), StandardCharsets.UTF_8);
        assertTrue(mii.contains("NXMii.dat") && mii.endsWith("mii"));

        // With the 4:3 menus made from the game's real pack (stamped for this romfs), the next launch starts the core.
        write(new File(data, "mods43/romfs/Pack/Layout.pack"), "pack");
        write(new File(data, "mods43/version"), "1 " + romfs.length());
        NsmbuActivity activity = Robolectric.buildActivity(NsmbuActivity.class, intent).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("nsmbu-prepare")) t.join(30_000);
        EngineRuns.awaitEngine();
        // Prepared this time, but the core waits for its surface.
        assertEquals(1, ShadowLog.getLogsForTag("NsmbuActivity").stream().filter(l -> l.msg.startsWith("prepare")).count());
        assertTrue(EngineRuns.shows(activity, "Starting New Super Mario Bros. U Deluxe"));
        SurfaceView screen = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        activity.surfaceChanged(screen.getHolder(), 0, 1280, 960);
        // The core reports it started: the loading screen goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(EngineRuns.shows(activity, "Starting New Super Mario Bros. U Deluxe"));
    }
}
