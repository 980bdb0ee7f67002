package com.sytanex.nebulos.core

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import com.sytanex.nebulos.NativeDir
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** What the disc-image core tests share: made-up discs, the staged engine stand-in, waiting and the screen. */
object DiscCores {
    /** A made-up disc header: the six-character game id, then the Wii (0x18) or GameCube (0x1C) magic word. */
    fun disc(file: File, id: String, wii: Boolean): File {
        val b = ByteBuffer.allocate(0x8040)
        b.put(0, id.toByteArray(Charsets.US_ASCII))
        if (wii) b.putInt(0x18, 0x5D1C9EA3) else b.putInt(0x1C, 0xC2339F3D.toInt())
        file.writeBytes(b.array())
        return file
    }

    /** A made-up dump the stand-in importers unpack: a zip of the given files. */
    fun dump(file: File, vararg entries: Pair<String, String>): File {
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return file
    }

    /** Stages the engine stand-in as the Mac build does: staged/<id>/lib<name>.so beside its build.txt. */
    fun stage(context: Context, id: String, lib: String, vararg extras: Pair<String, ByteArray>) {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "staged/$id").apply { mkdirs() }
        val so = File(NativeDir.install(), "lib$lib.so").copyTo(File(dir, "lib$lib.so"), true)
        File(dir, "build.txt").writeText("1\n${so.length()}\n")
        for ((name, bytes) in extras) File(dir, name).writeBytes(bytes)
    }

    /** Runs the main looper until [done] holds (the cores prepare on their own threads), for at most [seconds]. */
    fun waitFor(seconds: Int = 5, done: () -> Boolean) {
        repeat(seconds * 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", done())
    }

    /** BACK tapped [taps] times on a pad, as the host reads it: 2 taps save the quick state, 3 load it. */
    fun back(activity: Activity, taps: Int) {
        repeat(taps) {
            for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val now = SystemClock.uptimeMillis()
                activity.dispatchKeyEvent(KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD))
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /** The texts on the Activity's screen: its views and the in-game menu's Compose nodes. */
    fun screen(activity: Activity): List<String> = unnamed.texts(activity)

}
