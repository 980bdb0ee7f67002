/*
 * Runs two launches of DarkCloudActivity on a staged library. One starts with an existing
 * config.json and a disc path the test never creates; the other starts with no data folder and a
 * disc built as a zip. Both use EngineRuns.awaitEngine before checking files, arguments and the
 * SDL log line that reports the library ended with 0.
 */
package com.sytanex.nebulos.core.darkcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;
import com.sytanex.nebulos.api.save.SaveRoot;
import com.sytanex.nebulos.core.EngineRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A Dark Cloud disc launched from the library reaches DarkCloudActivity, which runs the staged port on its data and save folders. */
@RunWith(RobolectricTestRunner.class)
public class DarkCloudActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchTurnsTheFpsCounterOffOnceAndRunsThePort() throws Exception {
        // ENGINE_ID becomes the first line of build.txt.
        EngineRuns.stage(context, "darkcloud", "chronicle_main", DarkCloudCore.ENGINE_ID);
        File config = new File(context.getFilesDir(), "darkcloud/data/config.json");
        config.getParentFile().mkdirs();
        // config.json is written before launch with show_fps set to true and with no space before
        // the colon in "vsync".
        Files.write(config.toPath(), "{\"show_fps\" : true, \"vsync\": true}".getBytes(StandardCharsets.UTF_8));
        Intent intent = DarkCloudCore.INSTANCE.launchIntent(context, new LaunchRequest("/games/dc.iso", null, System.PS2, false, null, null));
        assertEquals("/games/dc.iso", intent.getStringExtra(DarkCloudCore.EXTRA_ROM_PATH));

        DarkCloudActivity activity = Robolectric.buildActivity(DarkCloudActivity.class, intent).setup().get();
        EngineRuns.awaitEngine();

        // Only the show_fps entry is rewritten: its value becomes false and it is spaced as ": ",
        // while the vsync entry stays byte for byte as written.
        assertEquals("{\"show_fps\": false, \"vsync\": true}", new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // --data is the folder that holds config.json (filesDir/darkcloud/data), and --save is the
        // "save" subfolder of the darkcloud core under SaveRoot.
        assertArrayEquals(new String[]{"--data", config.getParent(), "--save", SaveRoot.coreSubDir(context, "darkcloud", "save").getAbsolutePath()},
                activity.getArguments());
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libchronicle_main.so ended with 0")));
    }

    @Test
    public void aFirstRunTakesInTheDiscTheLaunchNames() throws Exception {
        EngineRuns.stage(context, "darkcloud", "chronicle_main", DarkCloudCore.ENGINE_ID);
        // No data folder exists before this launch; the disc's SYSTEM.CNF entry is what must end
        // up in it.
        File disc = EngineRuns.zip(new File(context.getCacheDir(), "dc.iso"), "SYSTEM.CNF", "BOOT2");
        Intent intent = DarkCloudCore.INSTANCE.launchIntent(context, new LaunchRequest(disc.getPath(), null, System.PS2, false, null, null));

        // Only files and the log are checked, so the activity is not kept.
        Robolectric.buildActivity(DarkCloudActivity.class, intent).setup();
        EngineRuns.awaitEngine();

        // The engine had no data yet: it asked for the disc, got the launch's path and took the disc in.
        assertTrue(new File(context.getFilesDir(), "darkcloud/data/SYSTEM.CNF").isFile());
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libchronicle_main.so ended with 0")));
    }
}
