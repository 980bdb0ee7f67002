/*
 * Checks the full Jak launch path. JakCore turns a disc into an intent tagged "jak2" with its
 * title. JakActivity then extracts the game data into JakData's project folder, pins the aspect
 * setting to 4:3, and hands the engine a fixed argument vector. The test checks each stage through
 * files on disk, the activity's arguments and the log tags "JakActivity" and "SDL".
 */
package com.sytanex.nebulos.core.jak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sytanex.nebulos.NativeDir;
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
import org.robolectric.shadows.ShadowStatFs;

/** A Jak II disc launched from the library reaches JakActivity, whose SDL thread extracts the game data and starts the engine. */
@RunWith(RobolectricTestRunner.class)
public class JakActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchExtractsTheDiscThenStartsTheEngine() throws Exception {
        // Installs the native libraries before the support bundle is staged, through
        // JakDataTest.stageSupport, which the extraction path reads.
        NativeDir.install();
        JakDataTest.stageSupport(context);
        // Reports 1<<23 free blocks. That is eight times the 1<<20 blocks JakDataTest treats as 4
        // GB, so the storage check passes.
        ShadowStatFs.registerStats("/", 1 << 23, 1 << 23, 1 << 23);
        // The disc is a zip holding only a SYSTEM.CNF whose BOOT2 line names the boot executable.
        File disc = EngineRuns.zip(new File(context.getCacheDir(), "jak2.iso"), "SYSTEM.CNF", "BOOT2 = cdrom0:\\SCUS_972.65;1");
        Intent intent = JakCore.INSTANCE.launchIntent(context,
                new LaunchRequest(disc.getPath(), null, System.PS2, false, null, "SCUS-97265"));
        assertEquals("jak2", intent.getStringExtra(JakCore.EXTRA_GAME));
        assertEquals("Jak II", intent.getStringExtra("nebulos.title"));

        JakActivity activity = Robolectric.buildActivity(JakActivity.class, intent).setup().get();
        com.sytanex.nebulos.core.EngineRuns.awaitEngine();

        assertTrue(JakData.INSTANCE.gameReady(context, "jak2"));
        File proj = JakData.INSTANCE.projDir(context);
        // The extractor's leftovers are gone, and the game is pinned to 4:3.
        assertFalse(new File(proj, "iso_data").exists());
        assertTrue(new String(Files.readAllBytes(new File(proj, "user/OpenGOAL/jak2/settings/pc-settings.gc").toPath()),
                StandardCharsets.UTF_8).contains("(aspect-state aspect4x3 4 3 #f)"));
        String dir = proj.getAbsolutePath();
        // Both project paths are absolute, and the config path is the project path plus "/user".
        // Everything after "--" goes to the game rather than to "gk".
        assertArrayEquals(new String[]{"gk", "--proj-path", dir, "--config-path", dir + "/user", "--game", "jak2", "--", "-boot", "-fakeiso"},
                activity.getArguments());
        // The engine ran and reported the game ready.
        assertTrue(ShadowLog.getLogsForTag("JakActivity").stream().anyMatch(l -> l.msg.startsWith("native event kind=0")));
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.contains("libjak_main.so ended with 0")));
    }
}
