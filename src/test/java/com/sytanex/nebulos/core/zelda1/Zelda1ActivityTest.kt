package com.sytanex.nebulos.core.zelda1

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import com.sytanex.nebulos.NativeDir
import com.sytanex.nebulos.NebulosApp
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.menu.CoreSessionBase
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.LibraryViewModel
import unnamed.grantAllFilesAccess
import unnamed.waitFor
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.CRC32

/** The NES core: its ROM check, then a game launched from the library reaching the engine and the in-game menu. */
@RunWith(RobolectricTestRunner::class)
class Zelda1ActivityTest {
    private val app = RuntimeEnvironment.getApplication() as NebulosApp
    private val dir = Files.createTempDirectory("roms").toFile()

    /** The engine library as the build stages it: the library and its build.txt (version, size). */
    @Before
    fun stage() {
        NativeDir.install()
        val staged = File(app.getExternalFilesDir(null), "staged/zelda1").apply { mkdirs() }
        val lib = File(NativeDir.DIR, "libzelda1_main.so").copyTo(File(staged, "libzelda1_main.so"), true)
        File(staged, "build.txt").writeText("1\n${lib.length()}\n")
    }

    /** A made-up image of the accepted size: zeros, whose last four bytes make the body's CRC32 [crc]. */
    private fun forged(crc: Long): ByteArray {
        val rom = ByteArray(131088)
        val table = IntArray(256) { n -> var c = n; repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor 0xEDB88320.toInt() else c ushr 1 }; c }
        val prefix = CRC32().apply { update(rom, 16, rom.size - 20) }.value.toInt().inv()
        var t = crc.toInt().inv()
        repeat(4) { val i = table.indexOfFirst { e -> e ushr 24 == t ushr 24 }; t = ((t xor table[i]) shl 8) or i }
        val patch = t xor prefix
        for (k in 0..3) rom[rom.size - 4 + k] = (patch ushr (8 * k)).toByte()
        return rom
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Presses a pad key, then lets the BACK gesture's tap window pass. */
    private fun press(a: Zelda1Activity, code: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            a.dispatchKeyEvent(KeyEvent(now, now, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Runs the main looper's clock on until [done] (the host's worker and the engine run on real threads). */
    private fun until(done: () -> Boolean) {
        repeat(500) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
        assertTrue("condition not reached", done())
    }

    @Test
    fun aRomOfTheRightSizeWhoseChecksumFailsShowsTheCoresMessage() {
        val rom = File(dir, "zelda.nes").apply { writeBytes(ByteArray(131088)) }
        val intent = Zelda1Core.INSTANCE.launchIntent(app, LaunchRequest(rom.path, null, System.NES, false, null, null))
        val a = Robolectric.buildActivity(Zelda1Activity::class.java, intent).setup().get()
        until { texts(a.window.decorView).any { it.startsWith("This is not a supported ROM.") } }
        assertTrue(texts(a.window.decorView).any { it.endsWith("This file: checksum 7ee8cdcd") })
    }

    @Test
    fun aGameLaunchedFromTheLibraryRunsTheEngineAndTheMenuSavesLoadsAndCloses() {
        grantAllFilesAccess()
        app.prefs.prefs.edit { putBoolean("bios_searched", true) }
        val rom = File(dir, "The Legend of Zelda.nes").apply { writeBytes(forged(0xeaf7ed72L)) }
        Zelda1Core.INSTANCE.register()
        val vm = LibraryViewModel(app)
        vm.setRomDir(dir.path)
        waitFor { vm.games.value.size == 1 && !vm.scanning.value }
        vm.launchGame(app, vm.games.value.single(), newSession = true)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }

        val a = Robolectric.buildActivity(Zelda1Activity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        until { ShadowLog.getLogsForTag("SDL").any { it.msg.endsWith("libzelda1_main.so ended with 0") } }

        // One BACK tap opens the menu on Save State; its save and load reach the session's state file.
        val menu = (Zelda1Activity::class.java.getDeclaredField("hooks").apply { isAccessible = true }.get(a) as NebulosCoreHost.Hooks).menu
        val slot = File(CoreSessionBase.stateDir(app, "zelda1", rom.path), "slot1")
        press(a, KeyEvent.KEYCODE_BACK)
        press(a, KeyEvent.KEYCODE_BUTTON_A)
        until { slot.isFile && !menu.isOpen }
        press(a, KeyEvent.KEYCODE_BACK)
        press(a, KeyEvent.KEYCODE_DPAD_LEFT)
        press(a, KeyEvent.KEYCODE_BUTTON_A)
        until { !menu.isOpen }
        // Close Game, then Yes: the session ends the Activity's task.
        press(a, KeyEvent.KEYCODE_BACK)
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        press(a, KeyEvent.KEYCODE_BUTTON_A)
        press(a, KeyEvent.KEYCODE_BUTTON_A)
        until { a.isFinishing }
    }
}
