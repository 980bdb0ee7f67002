/*
 * Starts Zelda II on the SDL base activity with the Nebulos host's UI, input and lifecycle. Before
 * the engine may start, a game module has to be built from the user's ROM. onCreate installs the
 * hooks with a 60-second loading timeout and starts a background thread that loads the zelda2build
 * library and calls Zelda2Files.prepare. That thread exports the module path, stores the resulting
 * game and releases the latch. getArguments blocks on that latch, then builds the engine's
 * arguments from the stored game's ROM, data and save files.
 */
package com.sytanex.nebulos.core.zelda2

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.zelda2.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.Indices
import unnamed.LayoutRegistry
import unnamed.SystemBarsController
import unnamed.SystemBarsController35

/**
 * Runs Zelda II on the SDL port inside the Nebulos core host. The game module is prepared from
 * the ROM before the engine starts.
 */
class Zelda2Activity : SDLActivity() {

    private companion object {
        const val TAG = "Zelda2Activity"
    }

    /**
     * Null until onCreate gets past the broken-library return; the handlers use null-safe calls.
     */
    private var session: Zelda2Session? = null
    private var hooks: NebulosCoreHost.Hooks? = null
    private val ui = Handler(Looper.getMainLooper())
    private val ready = CountDownLatch(1)

    /**
     * Written on the prepare thread and read in getArguments on another thread, hence volatile.
     */
    @Volatile
    private var game: Zelda2Files.Game? = null

    /**
     * Overwrites any existing value, and a failure is only logged.
     */
    private fun env(name: String, value: String) {
        try {
            Os.setenv(name, value, true)
        } catch (t: Throwable) {
            Log.e(TAG, "setenv $name failed: $t")
        }
    }

    /**
     * Applied again on every regained window focus.
     */
    private fun immersive() {
        val w = window
        w.attributes = w.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        Indices.setDecorFits(w, false)
        val wic = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            SystemBarsController35(w, LayoutRegistry(w.decorView))
        else SystemBarsController(w, LayoutRegistry(w.decorView))
        wic.applyBehavior()
        // 8 is the IME
        val bars = WindowInsetsCompat.Type.systemBars()
        // The keyboard is hidden through its own controller, and the rest of the system bars
        // through insets with that bit masked out.
        if (bars and 8 != 0) wic.keyboard.hide()
        wic.insets.hide(bars and 8.inv())
    }

    /** off the main thread: prepares the module for this ROM, then releases getArguments(). */
    private fun prepare(hooks: NebulosCoreHost.Hooks, romPath: String, title: String) {
        try {
            // The builder library must be loaded before Zelda2Files.prepare runs.
            java.lang.System.loadLibrary("zelda2build")
            val g = Zelda2Files.INSTANCE.prepare(
                this, File(romPath),
                {
                    // The callback may run off the main thread, so it posts the loading text to
                    // the main thread.
                    ui.post { hooks.setLoadingText("First launch: building $title from your ROM") }
                },
            )
            // Exported before the latch opens, so the variable is in the environment before
            // getArguments returns and the engine starts.
            env("NEBULOS_ZELDA2_MODULE", g.module.absolutePath)
            game = g

            ready.countDown()
            // Once the game shows, the save-and-quit hint is posted 2500 ms later.
            ui.post {
                hooks.onGameReadyAfterPicture(300L)
                // remind the player how to save and quit
                ui.postDelayed({ hooks.notice("Save and quit: press Start, then L1 + R1", 5000L) }, 2500L)
            }
        } catch (e: Zelda2Files.Failure) {
            Log.e(TAG, "prepare: ${e.message}")
            prepareFail(hooks, title, e.message ?: "Could not prepare the game.")
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed", t)
            prepareFail(hooks, title, "Could not prepare the game: ${t.message ?: t}")
        }
    }

    private fun prepareFail(hooks: NebulosCoreHost.Hooks, title: String, message: String) {
        ui.post { hooks.error(title, message, true) }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent) = when {
        hooks?.dispatchMotion(event) == true -> true
        // Unclaimed joystick, gamepad or D-pad motion is consumed and never reaches super.
        event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0 -> true
        else -> super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is always consumed.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) return super.dispatchKeyEvent(event)
        // All keys except the volume keys are consumed and not passed to super.
        return true
    }

    // --- SDL glue ---

    override fun getLibraries(): Array<String> = arrayOf("zelda2_main")

    override fun getArguments(): Array<String> {
        ready.await()
        // Non-null here, because the latch opens only after game is assigned.
        val g = game!!
        return arrayOf(
            g.rom.absolutePath,
            "--config", File(g.data, "config.ini").absolutePath,
            "--save-file", g.save.absolutePath,
            "--mods-root", File(g.data, "mods").apply { mkdirs() }.absolutePath,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Set before super.onCreate so they are in the process environment when the SDL base
        // starts.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")

        SaveRoot.adopt(intent)
        val dataDir = Zelda2Files.INSTANCE.dataDir(this)
        super.onCreate(savedInstanceState)
        // With broken libraries, nothing further is set up.
        if (mBrokenLibraries) return
        immersive()

        val romPath = intent.getStringExtra("nebulos.zelda2.path") ?: ""
        val session = Zelda2Session(this, applicationContext, romPath).also { this.session = it }
        val title = intent.getStringExtra("nebulos.title") ?: "Zelda II: The Adventure of Link"
        // The 60000 ms loading timeout leaves room for a first launch that has to build the
        // module.
        val hooks = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.NES, UiOptions(title, loadingTimeoutMs = 60000L)
        ).also { this.hooks = it }
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting $title")
        try {
            // A failure in the native virtual pad calls is logged, and startup continues.
            Zelda2Native.nativeSetFolder(dataDir.absolutePath)
            Zelda2Native.nativeStart()
        } catch (t: Throwable) {
            Log.e(TAG, "virtual pad: $t")
        }

        // The module build runs on its own thread so onCreate does not wait for it.
        Thread({ prepare(hooks, romPath, title) }, "zelda2-prepare").start()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the process after teardown, so the next launch starts fresh.
        Process.killProcess(Process.myPid())
    }

    override fun onPause() {
        hooks?.onPause()
        // Session resources are released before the SDL base pauses.
        session?.releaseAll()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }
}
