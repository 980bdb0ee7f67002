/*
 * Starts the SDL-based Super Mario 64 engine and prepares its asset archive on a background
 * thread. onCreate sets environment variables, lets SDLActivity start, installs the host hooks and
 * then starts the "sm64-prepare" thread. That thread stages bundled files, links external assets
 * or converts the ROM into an archive with libtorch_exec.so. It then releases the ready latch that
 * getArguments waits on. The host hooks also receive lifecycle calls and get first claim on key
 * and motion input.
 */
package com.sytanex.nebulos.core.sm64

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.sm64.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.RecompSaveData

/**
 * Super Mario 64 through Ghostship.
 *
 * SDLActivity is asked for both the shared object to load and the (empty)
 * argument list.
 */
class Sm64Activity : SDLActivity() {

    /**
     * Main-thread handler; the prepare thread posts every hooks call through it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Count of one; prepare releases it only on success, and prepareFail does not release it.
     */
    private val ready = CountDownLatch(1)
    private lateinit var session: Sm64Session
    /**
     * Written by prepareFail on the prepare thread; volatile so the write is visible to other
     * threads.
     */
    @Volatile private var failed = false
    /**
     * Stays null when onCreate returns early, so the lifecycle and input overrides skip the host
     * in that case.
     */
    private var hooks: NebulosCoreHost.Hooks? = null

    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, Sm64Core.INSTANCE.id, "sm64_main").absolutePath

    override fun getLibraries(): Array<String> {
        // load returns an error message or null; a message is rethrown as a link error.
        StagedGameLibrary.load(this, Sm64Core.INSTANCE.id, "sm64_main", "1", "Super Mario 64")
            ?.let { throw UnsatisfiedLinkError(it) }
        return arrayOf("SDL2_sm64")
    }

    override fun getArguments(): Array<String> {
        // Blocks the engine thread until the assets are ready.
        ready.await()
        return arrayOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These are set before super.onCreate so they are already in the process environment when
        // the native side reads them.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")

        SaveRoot.adopt(intent)
        val dataDir = Sm64Files.dataDir(this)
        // A null result means linking failed, which is logged below while saves stay under the
        // data directory.
        val savesLink = RecompSaveData.linkSaveDir(this, "sm64", dataDir, "saves", "saves")
        env("GHOSTSHIP_DATA_DIR", dataDir.absolutePath)
        env("GHOSTSHIP_SAVES_DIR", File(dataDir, "saves").absolutePath)

        super.onCreate(savedInstanceState)
        // When the libraries did not load, nothing below runs, including installing the hooks.
        if (mBrokenLibraries) return

        immersive()

        val title = intent.getStringExtra("nebulos.title") ?: "Super Mario 64"
        session = Sm64Session(this, "Super Mario 64 (Ghostship) uses the game's own save files.")
        // The 15 * 60_000 ms timeout (900000 ms) leaves room for the first-launch ROM conversion.
        val hooks = NebulosCoreHost.install(this, session, System.N64, UiOptions(
            title = title,
            loadingTimeoutMs = 15 * 60_000L,
        ))
        this.hooks = hooks
        session.setOnNotice { hooks.notice(it) }
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting Super Mario 64")

        // A failure of the virtual pad is only logged and does not stop startup.
        try { Sm64Pad.nativeStart() } catch (t: Throwable) {
            Log.w(TAG, "virtual pad: $t")
        }

        // A missing extra gives an empty path, which fails the isFile check only if conversion is
        // actually needed.
        val path = intent.getStringExtra("nebulos.sm64.path") ?: ""
        if (savesLink == null) {
            Log.w(TAG, "saves link failed: saves stay in files/sm64/saves")
        }
        Thread(Runnable { prepare(hooks, path) }, "sm64-prepare").start()
    }

    private fun prepare(hooks: NebulosCoreHost.Hooks, romPath: String) {
        try {
            // stageBundled returns an error message or null; a message ends preparation.
            Sm64Files.stageBundled(this)?.let { prepareFail(hooks, it); return }
            // Linking external assets is tried first, and extraction is checked again afterwards
            // to see if linking succeeded.
            if (!Sm64Files.isExtracted(this)) Sm64Files.linkExternal(this)
            if (!Sm64Files.isExtracted(this)) {
                val rom = File(romPath)
                if (!rom.isFile) { prepareFail(hooks, "The ROM was not found: $romPath"); return }
                ui.post { hooks.setLoadingProgress(0f, "Checking the ROM") }
                val sha = Sm64Files.sha1(rom)
                if (sha !in Sm64Files.SUPPORTED_ROMS) {
                    prepareFail(hooks,
                        "That is not a supported Super Mario 64 ROM.\n\nSupported: " +
                        Sm64Files.SUPPORTED_ROMS.values.joinToString() +
                        " (big-endian .z64).\n\nSHA-1 of this file: $sha")
                    return
                }
                val tStart = SystemClock.elapsedRealtime()
                val torch = File(applicationInfo.nativeLibraryDir, "libtorch_exec.so")
                if (!torch.isFile) {
                    prepareFail(hooks, "The ROM converter (libtorch_exec.so) is missing from the app."); return
                }
                // Stderr is merged into stdout so the loop below drains both streams, and lastLine
                // can hold the converter's final message.
                val proc = ProcessBuilder(torch.absolutePath, "o2r", romPath, "-u", EXTRACT_VERSION)
                    .directory(Sm64Files.dataDir(this)).redirectErrorStream(true).start()
                var total = 0
                var lastLine = ""
                var lastPost = 0L
                proc.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        lastLine = line
                        if (line.startsWith("Processing ")) total++
                        val now = SystemClock.elapsedRealtime()
                        // Progress is posted at most once per 300 ms. For example, 13850
                        // "Processing" lines give 13850 / 27700 = 0.5, and 30000 lines give 1.08,
                        // which is clamped to 0.98.
                        if (now - lastPost > 300L) {
                            val elapsed = (now - tStart) / 1000
                            // Copied to a val so the posted lambda sees this count rather than the
                            // later value of the changing var.
                            val processed = total
                            ui.post {
                                hooks.setLoadingProgress(
                                    (processed / EXTRACT_TOTAL).coerceIn(0f, 0.98f),
                                    "First launch: converting the ROM (one time only), ${elapsed}s")
                            }
                            lastPost = now
                        }
                    }
                }
                // Called only after the output has been read to the end, so the converter cannot
                // block on a full pipe.
                val exit = proc.waitFor()
                Log.i(TAG, "extraction: exit $exit after ${(SystemClock.elapsedRealtime() - tStart) / 1000}s, $total processing lines")
                if (exit != 0) { prepareFail(hooks, "Converting the ROM failed (exit $exit): $lastLine"); return }
                if (Sm64Files.archive(this).length() == 0L) {
                    prepareFail(hooks, "The ROM conversion produced no asset archive."); return
                }
                // Marked only after a zero exit code and a non-empty archive, so an interrupted
                // conversion is run again on the next launch.
                Sm64Files.markExtracted(this)
            }
            ui.post { hooks.setLoadingText("Starting Super Mario 64") }
            // Releases getArguments on the engine thread; the ready callback is posted to the UI
            // afterwards.
            ready.countDown()
            ui.post { hooks.onGameReadyAfterPicture(1500L) }
        } catch (t: Throwable) {
            // Catching Throwable also turns errors such as out-of-memory into the error screen.
            Log.e(TAG, "prepare failed", t)
            prepareFail(hooks, "Could not prepare the game: ${t.message ?: t}")
        }
    }

    private fun prepareFail(hooks: NebulosCoreHost.Hooks, msg: String) {
        failed = true
        ui.post { hooks.error("Super Mario 64", msg, true) }
    }

    private fun env(key: String, value: String) {
        // Any exception from setenv is logged instead of aborting onCreate.
        runCatching { Os.setenv(key, value, true) }
            .onFailure { Log.w(TAG, "setenv $key failed: $it") }
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // The process is ended after teardown, so the next launch starts a fresh native state.
        Process.killProcess(Process.myPid())
    }

    override fun onPause() {
        hooks?.onPause()
        // Any failure from the native call is ignored so that onPause always reaches super.
        try { Sm64Pad.nativeReleaseAll() } catch (_: Throwable) {}
        super.onPause()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = super.dispatchTouchEvent(ev)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The host gets first claim on each key. After that, only the volume keys reach super, and
        // all other keys, including back, are consumed here.
        hooks?.let { if (it.dispatchKey(event)) return true }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
            else -> true
        }
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        hooks?.let { if (it.dispatchMotion(ev)) return true }
        // Joystick, gamepad and D-pad motion the host did not take is consumed instead of passed
        // to super.
        if (ev.source and (android.view.InputDevice.SOURCE_JOYSTICK or
                android.view.InputDevice.SOURCE_GAMEPAD or
                android.view.InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(ev)
    }

    private fun immersive() {
        val lp = window.attributes
        // Lets the game draw into the display cutout. The system bars are hidden and reappear only
        // briefly after a swipe.
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = lp
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied whenever focus returns, because the bars can come back while the window is
        // unfocused.
        if (hasFocus) immersive()
    }

    private companion object {
        /**
         * Denominator for the progress fraction, counted in "Processing" lines.
         */
        const val EXTRACT_TOTAL = 27700f
        /**
         * Passed to the converter as its -u argument.
         */
        const val EXTRACT_VERSION = "3.0.0"
        const val TAG = "Sm64Activity"
    }
}
