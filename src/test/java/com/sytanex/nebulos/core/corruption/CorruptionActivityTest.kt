/*
 * Stages the corruption library with an extra RFL_DB.dat file, builds a disc header with wii =
 * true, and launches CorruptionActivity. It then waits for the SDL log to report that the main
 * shared object ended with 0, and checks the engine's arguments, the base folder under external
 * files and the copied file in the save root.
 */
package com.sytanex.nebulos.core.corruption

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.DiscCores
import java.io.File
import org.junit.Assert.assertArrayEquals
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
class CorruptionActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun launchCopiesTheBaseFolderSeedsTheMiiAndStartsTheStagedGame() {
        // The last argument is an extra file placed next to the library; the test expects it
        // copied into the save root below.
        DiscCores.stage(app, "corruption", "mp3_main", "RFL_DB.dat" to "mii".toByteArray())
        val disc = DiscCores.disc(tmp.newFile("Corruption.iso"), "RM3E01", wii = true)
        val intent = CorruptionCore.INSTANCE.launchIntent(app, LaunchRequest(disc.path, null, System.WII))
        val activity = Robolectric.buildActivity(CorruptionActivity::class.java, intent).setup().get()
        // The engine runs on its own thread, so the test polls the SDL log instead of checking
        // right after setup.
        DiscCores.waitFor { "SDL_main of ${activity.mainSharedObject} ended with 0" in ShadowLog.getLogsForTag("SDL").map { it.msg } }

        // The engine gets exactly two arguments: --iso and the disc's path.
        assertArrayEquals(arrayOf("--iso", disc.path), activity.arguments)
        val base = File(app.getExternalFilesDir(null), "corruption")
        assertTrue(File(base, "README.txt").isFile && File(base, "portable.txt").isFile && File(base, "UserData").isDirectory)
        assertEquals("mii", File(CorruptionFiles.INSTANCE.saveRoot(app), "shared2/menu/FaceLib/RFL_DB.dat").readText())
    }
}
