package com.sytanex.nebulos.core.oracles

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
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import com.sytanex.recompsdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.CommonUtils

/**
 * Host activity for the Oracles port. A thin shim over [SDLActivity]; the session state lives in
 * [OraclesSession] and the loading screen and menus in `NebulosCoreHost`.
 *
 * The ROM is checked and the game built on a worker thread. [getArguments] waits until that has
 * finished, so the game's `main()` only starts once the game exists.
*/
class OraclesActivity : SDLActivity() {

    private val ui = Handler(Looper.getMainLooper())

    /** Set once the worker thread has prepared the game. */
    @Volatile
    private var game: OraclesFiles.Game? = null

    /** The session handed to the host. Assigned in onCreate. */
    private lateinit var session: OraclesSession

    /** The plugin's host. Assigned in onCreate. */
    private var hooks: NebulosCoreHost.Hooks? = null

    /**
     * Counted down by the worker thread once `game` is set. `getArguments` blocks on it, so `main()`
     * cannot run before the game exists.
     */
    private val ready = CountDownLatch(1)

    override fun getLibraries(): Array<out String> = arrayOf("oracles_main")

    override fun getArguments(): Array<out String> {
        // Blocks the caller until the worker thread has counted down, which happens only after
        // `game` is set, so the assertion below holds.
        ready.await()
        val g = game!!
        // Arguments for the native main(): the ROM path, then `--cache` with the plugin's data
        // directory.
        return arrayOf(g.rom.absolutePath, "--cache", g.data.absolutePath)
    }

    /**
     * Offers key events to the host first. Back and every key other than the volume keys are
     * consumed here, so only the volume keys reach [SDLActivity].
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        hooks?.let {
            // The host sees every key first, so its menus can take any key, back included.
            if (it.dispatchKey(event)) return true
        }
        // Back is consumed here, so it never finishes the activity or reaches the game.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) return super.dispatchKeyEvent(event)
        // Any other key the host did not take is consumed without reaching SDLActivity.
        return true
    }

    /** Offers motion events to the host first; unconsumed joystick, gamepad and d-pad events are dropped. */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        hooks?.let {
            if (it.dispatchMotion(event)) return true
        }
        // Controller motion the host did not take is dropped; other sources, such as a mouse,
        // still reach SDLActivity.
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Set before super.onCreate so the values are in place before SDL starts. SDL opens only
        // the controller with this vendor/product id.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")

        SaveRoot.adopt(intent)
        super.onCreate(savedInstanceState)
        // When SDLActivity could not load its native libraries, the rest of the setup is skipped.
        if (mBrokenLibraries) return
        immersive()

        // A missing extra becomes an empty path, which prepare later rejects as a ROM that was not
        // found.
        val romPath = intent.getStringExtra("nebulos.oracles.path").orEmpty()
        val title = intent.getStringExtra("nebulos.title") ?: "Oracles"

        session = OraclesSession(this, applicationContext, romPath)
        val hooks = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.GBC,
            UiOptions(title = title, loadingTimeoutMs = 60000L)
        )
        this.hooks = hooks
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting $title")
        session.applySettings()
        try {
            // If the virtual pad fails to start, the error is logged and the game still starts.
            RecompPad.nativeStart()
        } catch (t: Throwable) {
            CommonUtils.logErrorThrowable("virtual pad: ", t, TAG)
        }

        // ROM hashing and a possible build run off the main thread; getArguments waits for them.
        Thread({ prepare(hooks, romPath, title) }, "oracles-prepare").start()
    }

    /**
     * Checks the ROM and builds the game on the worker thread, then releases `getArguments`.
     * Everything the host is told is posted to the main thread. A failure is shown to the player
     * as an error screen.
     */
    private fun prepare(hooks: NebulosCoreHost.Hooks, romPath: String, title: String) {
        fun prepareFail(message: String) {
            ui.post { hooks.error(title, message, true) }
        }

        try {
            System.loadLibrary("orabuild")
            val g = OraclesFiles.prepare(this, File(romPath)) {
                ui.post { hooks.setLoadingText("First launch: building $title from your ROM") }
            }
            // These are set before ready.countDown, so the native main(), started after
            // getArguments returns, sees them.
            env("NEBULOS_ORACLES_SAVES", g.saves.absolutePath)
            env("NEBULOS_ORACLES_MODULE", g.module.absolutePath)
            // `game` must be assigned before the countDown, because getArguments dereferences it.
            game = g
            session.setGame(g)
            ready.countDown()
            ui.post { hooks.onGameReadyAfterPicture(500) }
        } catch (e: OraclesFiles.Failure) {
            Log.e(TAG, "prepare: ${e.message}")
            // Failure messages are written for the player and shown as they are; other errors get
            // a generic prefix.
            prepareFail(e.message ?: "Could not prepare the game.")
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed", t)
            prepareFail("Could not prepare the game: ${t.message ?: t}")
        }
    }

    override fun onPause() {
        hooks?.onPause()
        // `session` is unset when onCreate returned early after a library failure.
        if (::session.isInitialized) session.releaseAll()
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        Process.killProcess(Process.myPid())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hide the system bars again whenever focus comes back.
        if (hasFocus) immersive()
    }

    private fun immersive() {
        val params = window.attributes
        // Lets the game draw into display cutouts too.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = params
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val compat = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe shows the bars briefly; they then hide again.
        compat.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        compat.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun env(name: String, value: String) {
        // A setenv failure is logged and otherwise ignored; an existing value is overwritten.
        val result = runCatching { Os.setenv(name, value, true) }
        result.exceptionOrNull()?.let { CommonUtils.logErrorWithCause("setenv ", name, " failed: ", it, TAG) }
    }

    private companion object {
        const val TAG = "OraclesActivity"
    }
}
