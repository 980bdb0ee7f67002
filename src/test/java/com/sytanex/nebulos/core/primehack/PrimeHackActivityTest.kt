/*
 * Drives a PrimeHack launch end to end under Robolectric. The core's launch intent carries the
 * disc path and the system, and the activity hands the path on and starts the native side. By the
 * time that side runs, the emulator's INI files under the Config folder are written. The test then
 * uses the in-game menu to save a state and load it back.
 */
package com.sytanex.nebulos.core.primehack

import android.app.Application
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.core.DiscCores
import com.sytanex.nebulos.core.primehack.jni.NativeLibrary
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

@RunWith(RobolectricTestRunner::class)
class PrimeHackActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun launchWritesTheConfigAndProfileBootsTheDiscAndStatesSaveAndLoad() {
        val disc = DiscCores.disc(tmp.newFile("Metroid Prime.iso"), "GM8E01", wii = false)
        val intent = PrimeHackCore.INSTANCE.launchIntent(app, LaunchRequest(disc.path, null, System.GAMECUBE))
        assertEquals(disc.path, intent.getStringExtra(PrimeHackActivity.EXTRA_ROM_PATH))
        assertEquals("GAMECUBE", intent.getStringExtra(PrimeHackActivity.EXTRA_SYSTEM))
        val activity = Robolectric.buildActivity(PrimeHackActivity::class.java, intent).setup().get()
        // After setup() the activity's own intent carries the disc path as the one-element
        // SelectedGames array.
        assertArrayEquals(arrayOf(disc.path), activity.intent.getStringArrayExtra("SelectedGames"))
        DiscCores.waitFor { NativeLibrary.IsRunning() }

        val config = File(app.getExternalFilesDir(null), "Config")
        // The memory card must sit under the save root's primehack folder as GC/MemoryCardA.raw,
        // and Dolphin.ini must point there.
        val card = File(SaveRoot.coreDir(app, "primehack"), "GC/MemoryCardA.raw").path
        assertTrue(File(config, "Dolphin.ini").readLines().contains("MemcardAPath = $card"))
        val pad = File(config, "GCPadNew.ini").readLines()
        assertTrue(pad.containsAll(listOf("[GCPad1]", "Device = Nebulos/0/Nebulos Pad", "Camera Control/Up = `RS Up` | `Gyro Up`", "PrimeHack/Mode = 1")))
        assertTrue(File(config, "GFX.ini").readLines().contains("WaitForShadersBeforeStarting = True"))

        DiscCores.back(activity, 2)
        // The save comes first because the load needs a state to exist; only the save wait is
        // given 10.
        DiscCores.waitFor(10) { "State saved" in DiscCores.screen(activity) }
        DiscCores.back(activity, 3)
        DiscCores.waitFor { "State loaded" in DiscCores.screen(activity) }
    }
}
