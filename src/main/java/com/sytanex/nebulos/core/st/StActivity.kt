/*
 * Starts the game's native code inside SDL's activity, while the shared NebulosCoreHost hooks run
 * the loading screen, the errors and the input routing. onCreate sets SDL's environment, installs
 * the hooks, starts the virtual pad and then starts a background thread that runs prepare(). When
 * SDL asks for launch arguments, that call waits on a latch until the thread has the game's files.
 * The game field and the latch are the state shared between those threads, and the latch opens
 * only after game is set. Input reaches the hooks first, and this class then keeps nearly all of
 * it from the system.
 */
package com.sytanex.nebulos.core.st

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
 * Spirit Tracks (NDS, native) on SDL. The shared [NebulosCoreHost] provides the
 * loading screen, errors and input routing around the game.
 */
class StActivity : SDLActivity() {

    /**
     * Null until onCreate installs the host, and it stays null if SDL's libraries failed to load,
     * so every caller checks it.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    /**
     * Left uninitialized when onCreate returns early on broken libraries, which is why the
     * lifecycle methods test isInitialized.
     */
    private lateinit var session: StSession
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Written once by the prepare thread and read from getArguments and the UI thread, hence
     * volatile.
     */
    @Volatile
    private var game: StFiles.Game? = null
    /**
     * Counted down only in prepare(), after game is set, so any caller that gets past await() sees
     * a non-null game.
     */
    private val ready = CountDownLatch(1)

    /**
     * The one native library SDL loads for this activity.
     */
    override fun getLibraries(): Array<String> = arrayOf("st_main")

    private fun env(key: String, value: String) {
        // Overwrites any existing value, and a failure is only logged, so startup carries on.
        runCatching { Os.setenv(key, value, true) }
            .onFailure { CommonUtils.logErrorWithCause("setenv ", key, " failed: ", it, TAG) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only the virtual pad's ids reach SDL's GameController.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        // SDL receives the back button instead of the system.
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        SaveRoot.adopt(intent)
        super.onCreate(savedInstanceState)
        // With broken libraries the rest is skipped, which leaves hooks null and session
        // uninitialized.
        if (mBrokenLibraries) return
        immersive()

        val path = intent.getStringExtra("nebulos.st.path").orEmpty()
        val title = intent.getStringExtra("nebulos.title") ?: "Spirit Tracks"
        session = StSession(this, applicationContext, path)
        // The loading timeout is 600,000 ms, ten minutes, and it has to cover a first-launch build
        // run under this loading screen.
        val hooks = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.NDS,
            UiOptions(title, loadingTimeoutMs = 600_000L),
        )
        this.hooks = hooks
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting Spirit Tracks")

        // The game still starts when the virtual pad cannot.
        try {
            RecompPad.nativeStart()
        } catch (t: Throwable) {
            CommonUtils.logErrorThrowable("virtual pad: ", t, TAG)
        }

        // The file work runs on its own thread, so the UI thread stays free to draw the progress
        // that prepare() posts to it.
        Thread({ prepare(hooks, path) }, "st-prepare").start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            immersive()
            // The map is placed only once prepare() has produced the game; before that, regaining
            // focus only restores immersive mode.
            if (::session.isInitialized && game != null) session.placeMap()
        }
    }

    override fun onPause() {
        hooks?.onPause()
        // Guarded because onPause can follow an early return from onCreate.
        if (::session.isInitialized) session.releaseAll()
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the whole process after the activity is torn down, so a later launch starts in a
        // new process with new native state.
        Process.killProcess(Process.myPid())
    }

    /** Back and every other key but the volume keys never reach the system. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val hooks = this.hooks
        // The hooks see every key first and can claim it ahead of the rules below.
        if (hooks != null && hooks.dispatchKey(event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Only the volume keys go on to the system.
        return when (event.keyCode) {
            // Every other key is reported as handled without calling super.
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
            else -> true
        }
    }

    /** Joystick, gamepad and D-pad motion is consumed here. */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val hooks = this.hooks
        if (hooks != null && hooks.dispatchMotion(event)) return true
        // Any overlap with one of the three source bits is enough, so a device that also reports
        // other sources is still consumed here.
        if (event.source and
            (InputDevice.SOURCE_JOYSTICK or
                InputDevice.SOURCE_GAMEPAD or
                InputDevice.SOURCE_DPAD) != 0
        ) {
            return true
        }
        // Touch and mouse motion carry none of those bits and go on to super.
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * SDL asks for these when it starts the native game, which can be long after onCreate if a
     * first-launch build is running.
     */
    override fun getArguments(): Array<String> {
        // Blocks until prepare() has the game's files.
        ready.await()
        // Non-null, since prepare() sets game before it releases the latch.
        val g = game!!
        // The ROM argument is the checked copy in the data folder, not the file the user picked.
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
     * Finds or builds the game's files off the UI thread, feeding the shared
     * [NebulosCoreHost] loading screen, then releases [getArguments].
     */
    private fun prepare(hooks: NebulosCoreHost.Hooks, path: String) {
        fun fail(message: String) {
            ui.post { hooks.error("Spirit Tracks", message, true) }
        }
        try {
            // Loaded before StFiles.prepare, which may run a build.
            System.loadLibrary("stbuild")
            game = StFiles.prepare(this, File(path)) { fraction, text ->
                // Called from the build's thread; the progress bar belongs to the UI thread.
                ui.post { hooks.setLoadingProgress(fraction, text) }
            }
            // Posted ahead of onGameReadyAfterPicture, so the UI thread applies the settings
            // before that call.
            ui.post {
                session.applySettings()
                hooks.setLoadingText("Starting Spirit Tracks")
            }
            // Lets getArguments return; because it comes after the assignment to game, the latch
            // makes that value visible to the waiting thread.
            ready.countDown()
            ui.post { hooks.onGameReadyAfterPicture(500L) }
        } catch (f: StFiles.Failure) {
            Log.e(TAG, "prepare: ${f.message}")
            // A Failure already carries text meant for the user; any other throwable gets a
            // generic prefix instead.
            fail(f.message ?: "Could not prepare the game.")
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed", t)
            fail("Could not prepare the game: ${t.message ?: t}")
        }
    }

    /**
     * Lays the window out into the display cutout and behind the system bars, then hides the bars,
     * which a swipe shows only briefly; it runs again on every regained focus.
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

    private companion object {
        const val TAG = "StActivity"
    }
}
