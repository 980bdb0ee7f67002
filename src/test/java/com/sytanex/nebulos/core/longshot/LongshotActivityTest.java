/*
 * Checks that a .nup launch through LongshotCore reaches LongshotActivity, which runs the staged
 * "ls_main" engine against a game folder already prepared under longshot-gamedata. The activity
 * writes an options file into the core's save folder and copies a driver library into the app's
 * files folder. It starts the engine with paths relative to the game folder.
 */
package com.sytanex.nebulos.core.longshot;

import static org.junit.Assert.assertArrayEquals;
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

/** A .nup launched from the library reaches LongshotActivity, which finds the Mac-prepared game folder, installs the driver and runs the staged port. */
@RunWith(RobolectricTestRunner.class)
public class LongshotActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchFindsTheGameFolderAndRunsThePort() throws Exception {
        EngineRuns.stage(context, "longshot", "ls_main", LongshotCore.ENGINE_ID);
        // The game folder holds a romfs directory and a 64-byte image.bin. These are the two
        // entries named in the engine's arguments.
        File game = new File(context.getExternalFilesDir(null), "longshot-gamedata/oot-switch2");
        new File(game, "romfs").mkdirs();
        Files.write(new File(game, "image.bin").toPath(), new byte[64]);
        // "/games/oot.nup" is never created. The test passes because the activity runs from the
        // prepared folder, not from this path.
        Intent intent = LongshotCore.INSTANCE.launchIntent(context, new LaunchRequest("/games/oot.nup", null, System.SWITCH2, false, null, null));

        LongshotActivity activity = Robolectric.buildActivity(LongshotActivity.class, intent).setup().get();
        EngineRuns.awaitEngine();

        File user = SaveRoot.coreSubDir(context, "longshot", "user");
        // Only the first options line is fixed, so later lines may change without breaking this
        // check.
        assertTrue(new String(Files.readAllBytes(new File(user, "longshot_options.ini").toPath()), StandardCharsets.UTF_8).startsWith("quality_preset=1\n"));
        assertTrue(new File(context.getFilesDir(), "ls_turnip/libvulkan_freedreno.so").isFile());
        // image.bin and romfs are relative, while --user takes the absolute save folder.
        assertArrayEquals(new String[]{"image.bin", "--romfs", "romfs", "--user", user.getPath()}, activity.getArguments());
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libls_main.so ended with 0")));
    }
}
