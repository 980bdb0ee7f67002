/*
 * Covers the Galaxy 2 port. On first launch the activity copies the disc's files into the game
 * folder, writes settings.txt and controls.txt under smg2/support, and runs the staged engine
 * until its SDL_main returns. Rewriting the settings keeps the user's other lines and leaves a
 * controls file the user wrote alone. A missing disc is reported on screen, and nothing is
 * imported.
 */
package com.sytanex.nebulos.core.smg2

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.DiscCores
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Smg2ActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchImportsTheDiscWritesTheSettingsAndStartsThePort() {
        DiscCores.stage(app, "smg2", "nebula_smg2")
        // The made-up disc holds just two files with short texts, so the extracted copy can be
        // checked by its content.
        val disc = DiscCores.dump(tmp.newFile("Galaxy 2.iso"), "sys/main.dol" to "dol", "files/stage.arc" to "arc")
        val intent = Smg2Core.INSTANCE.launchIntent(app, LaunchRequest(disc.path, null, System.WII))
        assertEquals(disc.path, intent.getStringExtra("nebulos.smg2.path"))
        val activity = Robolectric.buildActivity(Smg2Activity::class.java, intent).setup().get()
        val engine = StagedGameLibrary.file(app, "smg2", "nebula_smg2")
        // The SDL log line with exit code 0 marks the end of the engine's main; the import and
        // settings checks below rely on that.
        DiscCores.waitFor { "SDL_main of $engine ended with 0" in ShadowLog.getLogsForTag("SDL").map { it.msg } }

        val game = Smg2Files.INSTANCE.gameDir(app)
        assertTrue(Smg2Files.INSTANCE.isExtracted(game))
        assertEquals("arc", File(game, "files/stage.arc").readText())
        val support = File(app.filesDir, "smg2/support")
        assertEquals("aspect_ratio=0\n", File(support, "settings.txt").readText())
        assertTrue(File(support, "controls.txt").readText().startsWith("# Nebulos controls\n"))
        // The in-game menu gives the port's own reason for having no states.
        DiscCores.back(activity, 1)
        DiscCores.waitFor { Smg2Core.STATE_UNAVAILABLE_REASON in DiscCores.screen(activity) }
    }

    @Test
    fun settingsKeepTheUsersLinesAndControlsTheyWroteThemselves() {
        val dir = tmp.newFolder("support")
        File(dir, "settings.txt").writeText("aspect_ratio=2\nvsync=1\naspect_ratio=1\n")
        File(dir, "controls.txt").writeText("Start=Pad:Start\n")
        Smg2Files.INSTANCE.applySettings(dir)
        Smg2Files.INSTANCE.applySettings(dir)
        // Every aspect_ratio line is dropped and a single aspect_ratio=0 is appended, so the
        // values 2 and 1 both go and vsync=1 keeps its place. The second call leaves the same
        // file.
        assertEquals("vsync=1\naspect_ratio=0\n", File(dir, "settings.txt").readText())
        // This file lacks the "# Nebulos controls" first line that the generated one starts with,
        // and it stays exactly as written.
        assertEquals("Start=Pad:Start\n", File(dir, "controls.txt").readText())
    }

    @Test
    fun aMissingDiscIsReportedAndNothingIsImported() {
        DiscCores.stage(app, "smg2", "nebula_smg2")
        val missing = File(tmp.root, "gone.iso").path
        val activity = Robolectric.buildActivity(Smg2Activity::class.java,
            Smg2Core.INSTANCE.launchIntent(app, LaunchRequest(missing, null, System.WII))).setup().get()
        DiscCores.waitFor { "The disc image was not found: $missing" in DiscCores.screen(activity) }
        assertTrue(!Smg2Files.INSTANCE.isExtracted(Smg2Files.INSTANCE.gameDir(app)))
    }
}
