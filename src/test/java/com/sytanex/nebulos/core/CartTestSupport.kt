package com.sytanex.nebulos.core

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import com.sytanex.nebulos.NativeDir
import com.sytanex.nebulos.api.CoreDescriptor
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.System
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the cartridge-core tests share: made-up images, the staged engine stand-in, the screen. */
object Cart {
    val app get() = RuntimeEnvironment.getApplication()

    /** A made-up image of [size] bytes in a games folder, starting with [head]. */
    fun image(name: String, size: Int, head: ByteArray = ByteArray(0)): File {
        val bytes = ByteArray(size) { (it * 7 + 3).toByte() }
        head.copyInto(bytes)
        return File(app.cacheDir, "games/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    }

    /** Puts the engine stand-in where StagedGameLibrary loads [core]'s game code from. */
    fun stage(core: String, lib: String) {
        NativeDir.install()
        val dir = File(app.filesDir, "$core/game").apply { mkdirs() }
        File(NativeDir.DIR, "lib$lib.so").copyTo(File(dir, "lib$lib.so"), true)
        File(dir, "build.txt").writeText("1\n")
    }

    /** The core's launch intent for [rom], as the library builds it. */
    fun intent(core: CoreDescriptor, rom: File, system: System): Intent =
        core.launchIntent(app, LaunchRequest(rom.path, null, system))

    fun <A : Activity> start(cls: Class<A>, intent: Intent): A = Robolectric.buildActivity(cls, intent).setup().get()

    fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitFor(done: () -> Boolean) {
        val end = java.lang.System.currentTimeMillis() + 10_000
        while (!done() && java.lang.System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue("condition not reached", done())
    }

    /** The engine's arguments, once preparation has let getArguments() return. */
    fun arguments(get: () -> Array<out String>): List<String> {
        val f = CompletableFuture.supplyAsync { get().toList() }
        waitFor { f.isDone }
        return f.get(1, TimeUnit.SECONDS)
    }

    fun press(a: Activity, code: Int) {
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            a.dispatchKeyEvent(KeyEvent(now, now, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD))
        }
    }

    /** [n] quick BACK taps: 1 opens the menu, 2 saves slot 1, 3 loads it. */
    fun taps(a: Activity, n: Int) {
        repeat(n) { press(a, KeyEvent.KEYCODE_BACK) }
        idle(250)
    }

    /** The in-game menu's quick save, quick load and Close Game, as the player reaches them. */
    fun saveLoadClose(a: Activity) {
        waitFor { screen(a).isEmpty() } // the loading screen is gone
        taps(a, 2)
        shows(a, "State saved")
        taps(a, 3)
        shows(a, "State loaded")
        taps(a, 1)
        press(a, KeyEvent.KEYCODE_DPAD_DOWN) // from Save State down to Close Game
        press(a, KeyEvent.KEYCODE_BUTTON_A)
        shows(a, "Yes, close game")
        press(a, KeyEvent.KEYCODE_BUTTON_A)
        waitFor { a.isFinishing }
    }

    /** The texts on screen: visible TextViews and the Compose semantics tree. */
    fun screen(a: Activity): List<String> = unnamed.texts(a)

    /** Waits for a text on screen that contains [part]. */
    fun shows(a: Activity, part: String) = waitFor { screen(a).any { part in it } }


    /** Sets the last 4 bytes of [b] so that the CRC-32 of b[from..] is [target] (CRC-32 is linear in them). */
    fun forceCrc32(b: ByteArray, from: Int, target: Long) {
        val n = b.size
        fun crc() = CRC32().apply { update(b, from, n - from) }.value
        fun flip(j: Int) { b[n - 4 + j / 8] = (b[n - 4 + j / 8].toInt() xor (1 shl j % 8)).toByte() }
        val base = crc()
        val basis = arrayOfNulls<LongArray>(32)
        for (j in 0 until 32) {
            flip(j); var v = crc() xor base; flip(j)
            var m = 1L shl j
            for (bit in 31 downTo 0) if (v shr bit and 1L == 1L) {
                val p = basis[bit] ?: run { basis[bit] = longArrayOf(v, m); null } ?: break
                v = v xor p[0]; m = m xor p[1]
            }
        }
        var w = base xor target
        var m = 0L
        for (bit in 31 downTo 0) if (w shr bit and 1L == 1L) { val p = basis[bit]!!; w = w xor p[0]; m = m xor p[1] }
        for (j in 0 until 32) if (m shr j and 1L == 1L) flip(j)
    }
}
