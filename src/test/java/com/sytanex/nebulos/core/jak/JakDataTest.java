/*
 * Checks JakData.ensureReady's refusals, in the order it applies them: a missing disc path, too
 * little free storage, and a failed extraction, each returned as a message string. The test also
 * checks how progressText maps extractor output lines to labels, and how forceAspect43 writes or
 * rewrites the pc-settings.gc file. Every test first installs the native libraries and stages a
 * support bundle. That bundle is unpacked into projDir even when extraction fails.
 */
package com.sytanex.nebulos.core.jak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.core.EngineRuns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** JakData's preparation rules: the support bundle, the disc and storage checks, and the extractor's failures. */
@RunWith(RobolectricTestRunner.class)
public class JakDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stages the support bundle the way the Mac build does: the library file and its build.txt (version, size). */
    static void stageSupport(Context context) throws IOException {
        File staged = new File(context.getExternalFilesDir(null), "staged/jak");
        File bundle = EngineRuns.zip(new File(staged, "libjak_assets.so"), "game/assets/jak1/game.gp", "(game)");
        // build.txt has two newline-terminated lines: "1", then the bundle's length in bytes.
        Files.write(new File(staged, "build.txt").toPath(), ("1\n" + bundle.length() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws IOException {
        NativeDir.install();
        stageSupport(context);
    }

    @Test
    public void refusesAMissingDiscTooLittleStorageAndAFailedExtraction() throws IOException {
        // The missing path is reported before storage is checked, so no storage figures are
        // registered yet.
        assertEquals("The disc image is not available: /nowhere/jak.iso",
                JakData.INSTANCE.ensureReady(context, "jak1", "/nowhere/jak.iso", t -> Unit.INSTANCE));
        File bad = new File(context.getCacheDir(), "bad.iso");
        Files.write(bad.toPath(), "not a disc".getBytes(StandardCharsets.UTF_8));
        // 4 GB free is short of the 5 GB Jak 1 needs; the figures are whole GB.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        assertEquals("Not enough free storage to prepare this game: 5 GB needed, 4 GB free.",
                JakData.INSTANCE.ensureReady(context, "jak1", bad.getPath(), t -> Unit.INSTANCE));
        // 1<<23 blocks is eight times the 4 GB case, 32 GB, so the storage check passes. The text
        // file then fails in the extractor, which exits with code 1.
        ShadowStatFs.registerStats("/", 1 << 23, 1 << 23, 1 << 23);
        String failed = JakData.INSTANCE.ensureReady(context, "jak2", bad.getPath(), t -> Unit.INSTANCE);
        assertTrue(failed, failed.startsWith("Preparing Jak II failed (exit code 1).\n"));
        assertTrue(failed, failed.contains("the disc image is not readable"));
        assertFalse(JakData.INSTANCE.gameReady(context, "jak2"));
        // The support bundle was unpacked all the same, and its stamp keeps it from being unpacked again.
        assertTrue(new File(JakData.INSTANCE.projDir(context), "game/assets/jak1/game.gp").isFile());
    }

    @Test
    public void progressLabelsAndTheFourByThreePin() throws IOException {
        assertEquals("converting game data (the longest step)", JakData.INSTANCE.progressText$core_jak("\u001B[32m[PROGRESS] stage=decompile\u001B[0m"));
        // The percentage is carried into the label, so "[ 42%]" becomes "compiling the game 42%".
        assertEquals("compiling the game 42%", JakData.INSTANCE.progressText$core_jak("[ 42%] [goalc] compiling"));
        // Lines with no recognised progress marker give null, so no label is shown for them.
        assertNull(JakData.INSTANCE.progressText$core_jak("[info] nothing to show"));
        File settings = new File(JakData.INSTANCE.projDir(context), "user/OpenGOAL/jak2/settings/pc-settings.gc");
        // With no settings file present, forceAspect43 writes a minimal settings form holding only
        // the 4:3 aspect-state line.
        JakData.INSTANCE.forceAspect43(context, "jak2");
        assertEquals("(settings #x200000000\n  (aspect-state aspect4x3 4 3 #f)\n  )\n", new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        // An existing file set to 16:9 has only its aspect-state line replaced. The fps entry and
        // the closing text stay as they were.
        Files.write(settings.toPath(), "(settings #x200000000\n  (aspect-state aspect16x9 16 9 #t)\n  (fps 60))\n".getBytes(StandardCharsets.UTF_8));
        JakData.INSTANCE.forceAspect43(context, "jak2");
        assertEquals("(settings #x200000000\n  (aspect-state aspect4x3 4 3 #f)\n  (fps 60))\n", new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
    }
}
