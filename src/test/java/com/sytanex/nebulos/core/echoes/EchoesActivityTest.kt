/*
 * Runs two launches of EchoesActivity on a staged port library. The first uses a disc header built
 * with wii = false and checks the paths file, the prepared user and textures folders, the end of
 * the SDL run and the menu's text about states. The second launches a path that was never created
 * and waits for the error text.
 */
package com.sytanex.nebulos.core.echoes

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.DiscCores
import dev.echoes.sdl.SDLActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class EchoesActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun launchWritesThePortPathsAndStartsTheStagedPort() {
        // With wii = false, DiscCores.disc writes its magic word at 0x1C instead of 0x18.
        val disc = DiscCores.disc(tmp.newFile("Echoes.iso"), "G2ME01", wii = false)
        DiscCores.stage(app, "echoes", "metroid_prime2_port")
        val intent = EchoesCore.INSTANCE.launchIntent(app, LaunchRequest(disc.path, null, System.GAMECUBE))
        // The extra is read by its literal key here, not through a constant.
        assertEquals(disc.path, intent.getStringExtra("nebulos.echoes.path"))

        val activity = Robolectric.buildActivity(EchoesActivity::class.java, intent).setup().get()
        val port = File(app.filesDir, "echoes")
        // port_paths.txt sits directly in filesDir, not inside the echoes folder, and holds one
        // key=value pair per line; the lines that start with env. carry values the port reads from
        // its environment.
        assertEquals(
            "user=${port}/user\ncache=${port}/cache\ndisc=${disc.path}\n" +
                "env.MP2_TEXTURES=${port}/textures\nenv.MP2_NO_DISC_DIALOG=1\n",
            File(app.filesDir, "port_paths.txt").readText())
        // The user folder's savestates belong to this game.
        assertTrue(File(port, "user/savestates/.owner").isFile)
        // The button glyphs are unpacked from the app's assets.
        assertTrue(File(port, "textures/button.png").isFile)
        // SDLActivity.mBrokenLibraries must still be false after setup.
        assertFalse(SDLActivity.mBrokenLibraries)
        val engine = StagedGameLibrary.file(app, "echoes", "metroid_prime2_port")
        // The log names the library by the full path that StagedGameLibrary.file returns.
        DiscCores.waitFor { "SDL_main of $engine ended with 0" in ShadowLog.getLogsForTag("SDL").map { it.msg } }
        // The in-game menu gives the port's own reason for having no states.
        DiscCores.back(activity, 1)
        // The reason must appear as a whole text on screen, since `in` on a list matches whole
        // elements only.
        DiscCores.waitFor { EchoesCore.STATE_UNAVAILABLE_REASON in DiscCores.screen(activity) }
    }

    @Test
    fun aMissingDiscShowsTheReason() {
        DiscCores.stage(app, "echoes", "metroid_prime2_port")
        val missing = File(tmp.root, "gone.iso").path
        val activity = Robolectric.buildActivity(EchoesActivity::class.java,
            EchoesCore.INSTANCE.launchIntent(app, LaunchRequest(missing, null, System.GAMECUBE))).setup().get()
        // The error text must match exactly and include the missing path; the library is staged,
        // so only the disc is missing.
        DiscCores.waitFor { "The disc image was not found: $missing" in DiscCores.screen(activity) }
    }
}
