/*
 * Stages the library with scripts.zip and data.zip next to it, builds the disc as a zip that holds
 * only SYSTEM.CNF, and launches the activity through DarkChronicleCore. Once
 * EngineRuns.awaitEngine has let the SDL thread finish, the test checks the run folder under
 * filesDir/darkchronicle and the SDL log.
 */
package com.sytanex.nebulos.core.darkchronicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;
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

/** A Dark Chronicle disc launched from the library reaches DarkChronicleActivity, which lays out the run dir, converts the disc and runs the staged port. */
@RunWith(RobolectricTestRunner.class)
public class DarkChronicleActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchUnpacksTheScriptsConvertsTheDiscAndRunsThePort() throws Exception {
        // EngineRuns.stage writes ENGINE_ID as the first line of build.txt.
        File staged = EngineRuns.stage(context, "darkchronicle", "darkchronicle_main", DarkChronicleCore.ENGINE_ID);
        // Entries are given as name and text pairs; "../escape.lua" points one level above the
        // folder the scripts are unpacked into.
        EngineRuns.zip(new File(staged, "scripts.zip"), "scripts/boot.lua", "boot()", "../escape.lua", "x");
        EngineRuns.zip(new File(staged, "data.zip"), "pack.bin", "pack");
        // The disc's only entry is SYSTEM.CNF, and after the run that entry appears under data/.
        File disc = EngineRuns.zip(new File(context.getCacheDir(), "dc2.iso"), "SYSTEM.CNF", "BOOT2 = cdrom0:\\SCES_511.90;1");
        Intent intent = DarkChronicleCore.INSTANCE.launchIntent(context, new LaunchRequest(disc.getPath(), null, System.PS2, false, null, "SCES-51190"));

        DarkChronicleActivity activity = Robolectric.buildActivity(DarkChronicleActivity.class, intent).setup().get();
        // awaitEngine waits up to 30 s for each SDLThread that started during this test, then runs
        // what those threads posted to the main looper; every check below needs the thread to have
        // ended.
        EngineRuns.awaitEngine();

        File run = new File(context.getFilesDir(), "darkchronicle");
        assertTrue(new File(run, "config.json").isFile());
        assertEquals("boot()", new String(Files.readAllBytes(new File(run, "scripts/boot.lua").toPath()), StandardCharsets.UTF_8));
        // An entry that would land outside the run dir is skipped.
        assertTrue(!new File(context.getFilesDir(), "escape.lua").exists());
        // data.zip is placed in the run folder as a single file.
        assertTrue(new File(run, "data.zip").isFile());
        assertTrue(new File(run, "data/SYSTEM.CNF").isFile());
        // The .extracted marker must begin with the disc's absolute path and a "|"; whatever
        // follows the "|" is not checked.
        assertTrue(new String(Files.readAllBytes(new File(run, ".extracted").toPath()), StandardCharsets.UTF_8).startsWith(disc.getAbsolutePath() + "|"));
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libdarkchronicle_main.so ended with 0")));
    }
}
