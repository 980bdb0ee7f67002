/*
 * Runs the game in an SDL activity whose arguments depend on files that a background thread
 * prepares. onCreate sets SDL environment hints, installs the host hooks and the virtual pad, then
 * starts the "ph-prepare" thread. That thread calls PhFiles.prepare, stores the result in game and
 * opens the latch that getArguments blocks on. Progress, settings and errors from the thread are
 * posted to the main looper through ui. Input goes to the hooks first and is otherwise mostly
 * consumed; pausing releases the session's resources, and destroying ends the whole process.
 */
package com.sytanex.nebulos.core.ph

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
import com.sytanex.recompsdl.RecompPad
import com.sytanex.recompsdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.CommonUtils

/**
 * The Phantom Hourglass activity. The game is prepared on its own thread (ROM checks and
 * the first-launch build can take long), and `getArguments` waits on the latch until the
 * game files are ready before SDL gets its arguments.
 */
class PhActivity : SDLActivity() {

    @Volatile
    private var game: PhFiles.Game? = null
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PhSession
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Counted down only on the success path of prepare, after game is set; on failure it is never
     * opened and the error is shown through the hooks instead.
     */
    private val ready = CountDownLatch(1)

    override fun getLibraries(): Array<String> = arrayOf("ph_main")

    override fun getArguments(): Array<String> {
        // Waits until prepare has found the game files.
        ready.await()
        // Non-null here because prepare assigns game before it calls ready.countDown().
        val g = game!!
        return arrayOf(
            g.rom.absolutePath,
            "--save-file", g.save.absolutePath,
            "--data-dir", g.data.absolutePath,
            "--module", g.module.absolutePath,
            "--renderer", "compute",
            "--scale", "4",
            "--textures", "pixels",
            "--fixes", "0",
            "--language", "auto",
        )
    }

    /**
     * If SDL reports broken libraries, the method returns before session and hooks are set, which
     * is why later callbacks check ::session.isInitialized and use hooks?.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // SDL hints, set before SDL starts.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        SaveRoot.adopt(intent)
        super.onCreate(savedInstanceState)
        if (SDLActivity.mBrokenLibraries) return
        immersive()

        // A missing extra becomes an empty path, which fails PhFiles.prepare's isFile check and
        // shows "The ROM was not found".
        val romPath = intent.getStringExtra("nebulos.ph.path").orEmpty()
        session = PhSession(this, applicationContext, romPath)
        // The 600 000 ms loading timeout (ten minutes) leaves room for the first-launch build,
        // which runs while the loading screen is up.
        val hooks = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.NDS,
            UiOptions(intent.getStringExtra("nebulos.title") ?: "Phantom Hourglass", loadingTimeoutMs = 600_000L),
        )
        this.hooks = hooks
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting Phantom Hourglass")
        // A failing virtual pad is only logged and the game still starts.
        try {
            RecompPad.nativeStart()
        } catch (e: Throwable) {
            CommonUtils.logFailure("virtual pad: ", e, TAG)
        }

        // Hashing the ROM and the build run here, off the main thread, so onCreate returns at
        // once.
        Thread({ prepare(hooks, romPath) }, "ph-prepare").start()
    }

    private fun prepare(hooks: NebulosCoreHost.Hooks, romPath: String) {
        // prepare runs on its own thread, so the error screen is posted to the main looper.
        fun fail(message: String) {
            ui.post { hooks.error("Phantom Hourglass", message, true) }
        }
        try {
            // A load failure here lands in the generic Throwable catch below and shows a prefixed
            // message.
            System.loadLibrary("phbuild")
            game = PhFiles.prepare(this, File(romPath)) { progress, text ->
                ui.post { hooks.setLoadingProgress(progress, text) }
            }
            // Posted, not run inline, so the session and loading text are updated on the main
            // thread.
            ui.post {
                session.applySettings()
                hooks.setLoadingText("Starting Phantom Hourglass")
            }
            // Opens getArguments; game was assigned just above, so SDL gets a complete Game.
            ready.countDown()
            ui.post { hooks.onGameReadyAfterPicture(500L) }
        } catch (failure: PhFiles.Failure) {
            Log.e(TAG, "prepare: ${failure.message}")
            fail(failure.message ?: "Could not prepare the game.")
        } catch (e: Throwable) {
            Log.e(TAG, "prepare failed", e)
            fail("Could not prepare the game: ${e.message ?: e}")
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // hooks.dispatchKey: null before onCreate wired it.
        if (hooks?.dispatchKey(event) == true) return true
        // BACK and every other key but the volume keys are consumed here;
        // only the volume keys keep their normal handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Example: KEYCODE_VOLUME_UP not taken by the hooks reaches super and changes the volume,
        // while KEYCODE_BUTTON_A not taken by the hooks returns true and never reaches
        // super.dispatchKeyEvent.
        val keyCode = event.keyCode
        val volume = (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        return if (volume) super.dispatchKeyEvent(event) else true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Joystick, gamepad and D-pad motion is consumed here.
        val isJoystickSource = (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD)) != 0
        if(isJoystickSource) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            immersive()
            // placeMap runs only after preparation succeeded, and only once onCreate has created
            // the session.
            if (::session.isInitialized && game != null) {
                session.placeMap()
            }
        }
    }

    /**
     * The hooks pause first, then the session releases its resources, and only then does SDL pause
     * in super.onPause.
     */
    override fun onPause() {
        hooks?.onPause()
        if (::session.isInitialized) {
            session.releaseAll()
        }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ending the process means no native state outlives the activity; a new launch starts in a
        // fresh process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Applied in onCreate and again on each focus gain; the bars stay hidden until a swipe shows
     * them briefly.
     */
    private fun immersive() {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).run {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * A failing setenv is logged and ignored, so onCreate goes on without that hint.
     */
    private fun env(name: String, value: String) {
        runCatching { Os.setenv(name, value, true) }
            .onFailure { CommonUtils.logErrorWithCause("setenv ", name, " failed: ", it, TAG) }
    }

    private companion object {
        const val TAG = "PhActivity"
    }
}
