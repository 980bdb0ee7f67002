package com.sytanex.nebulos.core.tmc

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.tmc.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * The Minish Cap, run as a recompiled native game inside an [SDLActivity].
 *
 * SDL loads `libminish_main.so`. The game module it runs is built from the player's ROM on the
 * first launch ([TmcFiles.prepare]) and handed to the core through `MINISH_MODULE`; the ROM,
 * save, state directory and settings reach it as arguments ([getArguments]).
 */
class TmcActivity : SDLActivity() {

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Released once only, by the prepare thread, after a successful prepare.
     */
    private val ready = CountDownLatch(1)

    private lateinit var session: TmcSession
    private var hooks: NebulosCoreHost.Hooks? = null

    /**
     * Written on the prepare thread and read on SDL's thread.
     */
    @Volatile
    private var game: TmcFiles.Game? = null

    // ---------------------------------------------------------------------------------------------
    //  the ROM's own arguments
    // ---------------------------------------------------------------------------------------------

    /**
     * Called by SDL on its own thread before the game starts. Blocks until the game has been
     * prepared, then hands the core its ROM, save, state directory and settings.
     */
    override fun getArguments(): Array<String> {
        // Returns only after the prepare thread has set game, so the !! below cannot fail once
        // this returns.
        ready.await() // released once the game has been prepared
        val g = game!!
        return arrayOf(
            "--rom", g.rom.absolutePath,
            "--bios-hle",
            "--bios-skip-intro",
            "--window",
            "--resize-view",
            "--save", g.save.absolutePath,
            "--state-dir", g.data.absolutePath,
            g.settings.absolutePath,
        )
    }

    /**
     * SDL adds the lib prefix, so this loads libminish_main.so, the library the build also links
     * against.
     */
    override fun getLibraries(): Array<String> = arrayOf("minish_main")

    // ---------------------------------------------------------------------------------------------
    //  lifecycle
    // ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Environment before the library loads: the libraries are loaded inside
        // `super.onCreate`, so these have to be set before it.
        //
        // Only the one virtual pad is let through to the core.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        // Both filters name the same pad, once in SDL's format and once in the core's.
        env("GBARECOMP_ONLY_PAD", "5243:0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")

        SaveRoot.adopt(intent)
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")

        // The game's data directory in the app's files.
        val data = TmcFiles.dataDir(this)
        env("MINISH_DATA", data.absolutePath)
        // No self-healing recompiles on the device.
        env("GBARECOMP_SELFHEAL_RECOMPILE", "0")

        super.onCreate(savedInstanceState) // may set mBrokenLibraries: do not touch SDL before this
        // With broken libraries nothing below runs and session stays uninitialized, which onPause
        // checks.
        if (mBrokenLibraries) return

        immersive()

        // A missing path becomes an empty string, which prepare reports as an unreadable ROM.
        val romPath = intent.getStringExtra("nebulos.tmc.path").orEmpty()
        val title = intent.getStringExtra("nebulos.title") ?: "The Minish Cap"

        session = TmcSession(this, applicationContext, romPath)
        val h = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.GBA,
            UiOptions(title, loadingTimeoutMs = 60_000L)
        )
        hooks = h
        h.setTargetFps(60)
        h.setLoadingText("Starting $title")
        session.applySettings()
        // Start the virtual pad before the engine first looks for one.
        try {
            // A failed start is only logged; the game still launches without the virtual pad.
            TmcNative.nativeStart()
        } catch (t: Throwable) {
            Log.w(TAG, "virtual pad: $t")
        }

        // The prepare runs off the Activity thread: it may build the game, and `getArguments`
        // waits for it.
        Thread({ prepare(h, romPath, title) }, "tmc-prepare").start()
    }

    /**
     * Loads the builder, prepares (and if needed builds) the game, then releases
     * [getArguments]. Any failure is reported to the host as an error.
     */
    private fun prepare(h: NebulosCoreHost.Hooks, romPath: String, title: String) {
        fun fail(message: String) {
            // Posted so the host is called on the main thread, not on the prepare thread.
            ui.post { h.error(title, message, true) }
        }

        try {
            System.loadLibrary("tmcbuild")
            val g = TmcFiles.prepare(this, File(romPath)) {
                ui.post { h.setLoadingText("First launch: building $title from your ROM") }
            }
            // MINISH_MODULE points the core at the prepared game module.
            env("MINISH_MODULE", g.module.absolutePath)
            // game is set before the latch is released, and MINISH_MODULE before both, so SDL's
            // thread sees the module path and a non-null game.
            game = g
            ready.countDown()
            ui.post { h.onGameReadyAfterPicture(500L) }
        } catch (e: TmcFiles.Failure) {
            Log.e(TAG, "prepare: ${e.message}")
            fail(e.message ?: "Could not prepare the game.")
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed", t)
            fail("Could not prepare the game: ${t.message ?: t}")
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The host's hooks see every key first; Back is then consumed so it never reaches SDL or
        // closes the activity.
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        
        when(event.keyCode) {
            // Volume keys go to the system.
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> return super.dispatchKeyEvent(event)
            // Eat everything else.
            else -> return true
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Gamepad, joystick and D-pad motion the hooks did not take is dropped; other motion goes
        // on to SDL.
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onPause() {
        hooks?.onPause()
        // Release whatever the player was holding, so the core does not keep reading it.
        if (::session.isInitialized) session.releaseAll()
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the whole process, so no native game state carries into the next launch.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus can bring the system bars back, so they are hidden again on return.
        if (hasFocus) immersive()
    }

    // ---------------------------------------------------------------------------------------------

    private fun env(key: String, value: String) {
        try {
            // Overwrites any value already set; a failure is only logged and the launch goes on.
            Os.setenv(key, value, true)
        } catch (t: Throwable) {
            Log.w(TAG, "setenv $key failed: $t")
        }
    }

    private fun immersive() {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private companion object {
        const val TAG = "TmcActivity"
    }

}
