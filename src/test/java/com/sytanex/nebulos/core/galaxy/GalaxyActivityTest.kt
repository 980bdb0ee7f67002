/*
 * Launches GalaxyActivity twice on a staged smg_game library with a disc header built with wii =
 * true. The first launch installs NebulosBridge and gets --pak and --module arguments. The second
 * disc has byte 7 set to 1; it is rejected with an on-screen message and the bridge stays
 * uninstalled.
 */
package com.sytanex.nebulos.core.galaxy

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.DiscCores
import java.io.File
import dev.nebula.galaxy.NebulosBridge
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
class GalaxyActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchBuildsThePakFromTheDiscAndStartsTheStagedModule() {
        DiscCores.stage(app, "galaxy", "smg_game")
        val disc = DiscCores.disc(tmp.newFile("Galaxy.iso"), "RMGE01", wii = true)
        val intent = GalaxyCore.INSTANCE.launchIntent(app, LaunchRequest(disc.path, null, System.WII))
        assertEquals(disc.path, intent.getStringExtra(GalaxyCore.EXTRA_ROM_PATH))
        val activity = Robolectric.buildActivity(GalaxyActivity::class.java, intent).setup().get()
        // Only the start of the log line is matched, so text after "ended with 0" is allowed.
        DiscCores.waitFor { ShadowLog.getLogsForTag("SDL").any { it.msg.startsWith("SDL_main of ${activity.mainSharedObject} ended with 0") } }

        assertTrue(NebulosBridge.installed(app))
        val args = activity.arguments.toList()
        // Each value is read as the argument right after its flag; the --pak file must hold
        // exactly the disc's bytes.
        assertArrayEquals(disc.readBytes(), File(args[args.indexOf("--pak") + 1]).readBytes())
        assertEquals(StagedGameLibrary.file(app, "galaxy", "smg_game").path, args[args.indexOf("--module") + 1])
    }

    @Test
    fun aLaterRevisionIsRejectedWithTheImportersReason() {
        DiscCores.stage(app, "galaxy", "smg_game")
        val disc = DiscCores.disc(tmp.newFile("Galaxy.iso"), "RMGE01", wii = true)
        // Byte 7 comes right after the six-byte id, and the expected message reports it as
        // revision 1.
        disc.writeBytes(disc.readBytes().also { it[7] = 1 })
        val activity = Robolectric.buildActivity(GalaxyActivity::class.java,
            GalaxyCore.INSTANCE.launchIntent(app, LaunchRequest(disc.path, null, System.WII))).setup().get()
        DiscCores.waitFor { DiscCores.screen(activity).any { it.endsWith("Japan release). This is revision 1.") } }
        // The rejected launch must not install the bridge.
        assertTrue(!NebulosBridge.installed(app))
    }
}
