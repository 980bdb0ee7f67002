/*
 * Runs a game through SDLActivity inside the Nebulos host and makes sure the game's data exists
 * before SDL's native thread asks for its config. onCreate first sets the process environment and
 * links the save folder, then calls super. After that it installs the host hooks and starts a
 * "smw-prepare" thread. That thread builds the game data on the first launch and reports progress
 * to the host through the main-thread Handler. It then releases the ready latch that getArguments
 * waits on. Input events go to the host first, and destroying the activity ends the process.
 */
package com.sytanex.nebulos.core.smw

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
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
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.smw.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.RecompSaveData

/**
 * Super Mario World running through SDLActivity, hooked into the Nebulos host.
 */
public class SmwActivity : SDLActivity() {

    /**
     * Set only by the install call in onCreate. It stays null when SDL reports broken libraries,
     * so every use goes through ?. and skips the host until then.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    /**
     * Assigned only after the broken-library check, which is why onPause tests isInitialized
     * before touching it.
     */
    private lateinit var session: SmwSession

    /**
     * The prepare thread posts every host call through this Handler, so those calls run on the
     * main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Released when the game's assets are ready and its config can be requested. */
    private val ready = CountDownLatch(1)

    // ------------------------------------------------------------- SDL hooks

    /**
     * The game's config. Blocks SDL's native thread until asset preparation has finished.
     */
    override fun getArguments(): Array<String> {
        // The latch is released only on prepare's success path. On a build problem or exception,
        // this thread keeps waiting while the host shows the error.
        ready.await()
        val ini = File(SmwFiles.INSTANCE.dataDir(this), "smw.ini")
        // Points SDL at the smw.ini file in the same data directory that SMW_DATA_DIR names.
        return arrayOf("--config", ini.absolutePath)
    }

    /** Stages the game library; a load problem is thrown as a link error. */
    override fun getLibraries(): Array<String> {
        // load returns null when the library is staged. Any other value becomes the message of the
        // thrown error.
        StagedGameLibrary.load(this, SmwCore.INSTANCE.id, "smw_main", "1",
            "Super Mario World")?.let { throw UnsatisfiedLinkError(it) }
        // An empty list means SDLActivity loads nothing by name; the game library comes only from
        // getMainSharedObject.
        return arrayOf()
    }

    /** An absolute path containing '/' makes SDLActivity load this library by System.load. */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, SmwCore.INSTANCE.id, "smw_main").absolutePath

    // ---------------------------------------------------------------- lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // These variables are set before super.onCreate, so they are already in the process when
        // SDL starts.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")

        SaveRoot.adopt(intent)
        val dataDir = SmwFiles.INSTANCE.dataDir(this)
        // Link the game's saves folder into the shared save root; on failure saves stay local.
        if (RecompSaveData.linkSaveDir(this, "smw", dataDir, "saves", "saves") == null) {
            Log.w(TAG, "saves link failed: saves stay in files/smw/saves")
        }
        // Set after the save link, so the game's saves folder under this directory is already
        // linked or left local by now.
        env("SMW_DATA_DIR", dataDir.absolutePath)

        super.onCreate(savedInstanceState)
        // SDLActivity reports library load failures through this flag instead of throwing.
        if (SDLActivity.mBrokenLibraries) return

        // Run again from onWindowFocusChanged, because the bars can come back while the window
        // lacks focus.
        immersive()

        // An empty path is passed on as is. prepare uses it as the ROM file only when the assets
        // are missing.
        val requestPath = intent.getStringExtra("nebulos.smw.path") ?: ""
        val session = SmwSession(this, applicationContext, requestPath)
        this.session = session
        val opts = UiOptions(title = intent.getStringExtra("nebulos.title") ?: "Super Mario World")

        // Assigning hooks here lets the dispatch and lifecycle overrides start routing through the
        // host.
        val h = NebulosCoreHost.install(this, session, System.SNES, opts).also { hooks = it }
        h.setTargetFps(60)
        h.setLoadingText("Starting Super Mario World")

        // A failure is only logged and startup continues.
        try { SmwNative.nativeStart() } catch (t: Throwable) { Log.w(TAG, "virtual pad: $t") }

        // Asset preparation off the creating thread; see getArguments().
        Thread(
            { prepare(h, requestPath) },
            "smw-prepare",
        ).start()
    }

    private fun env(name: String, value: String) {
        // Overwrite is true, so an existing value is replaced. A failure is logged rather than
        // thrown, so one variable cannot stop onCreate.
        runCatching { Os.setenv(name, value, true) }
            .onFailure { Log.w(TAG, "setenv $name failed: $it") }
    }

    private fun prepare(h: NebulosCoreHost.Hooks, requestPath: String) {
        /** Shows a prepare/build failure as an error on the UI thread. */
        fun fail(message: String) {
            ui.post { h.error("Super Mario World", message, true) }
        }

        try {
            // Settings are ensured on every launch, but assets are built only when missing. On a
            // later launch this block is skipped and the latch is released right away.
            SmwFiles.INSTANCE.ensureSettings(this)
            if (!SmwFiles.INSTANCE.hasAssets(this)) {
                ui.post { h.setLoadingProgress(0f, "First launch: reading the ROM") }
                val t0 = SystemClock.elapsedRealtime()
                // Each progress value p from the builder is forwarded unchanged to the host on the
                // main thread.
                val problem = SmwFiles.INSTANCE.buildAssets(this, File(requestPath)) { p ->
                    ui.post { h.setLoadingProgress(p, "First launch: preparing the game data") }
                }
                // Returns before countDown, so the latch stays closed and the host shows the
                // error.
                if (problem != null) {
                    fail(problem)
                    return
                }
                Log.i(TAG, "game data built in ${SystemClock.elapsedRealtime() - t0} ms")
            }
            ui.post { h.setLoadingText("Starting Super Mario World") }
            // The latch opens before the ready notice is posted, so SDL can read its config while
            // the host waits on its picture.
            ready.countDown()
            ui.post { h.onGameReadyAfterPicture(300L) }
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed", t)
            fail("Could not prepare the game: ${t.message ?: t}")
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // The host gets the first chance. Joystick, gamepad and d-pad motion it does not take is
        // consumed here and never reaches SDLActivity.
        if (hooks?.dispatchMotion(event) == true) return true
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or
                InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys the host consumes stop here. Back is swallowed next, so SDL never sees it.
        if (hooks?.dispatchKey(event) == true) return true
        // Only the volume keys reach the default handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event)
        }
        return true
    }

    override fun onPause() {
        hooks?.onPause()
        // Release every held input so none stays stuck while paused.
        if (::session.isInitialized) session.releaseAll()
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        // The process is killed after super.onDestroy, so SDLActivity's own teardown runs first.
        super.onDestroy()
        // The game's process ends with the activity.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    /** Lays the window out under the cutout and the system bars, and hides the bars. */
    private fun immersive() {
        val window = window
        val lp = window.attributes
        // ALWAYS lets the content extend into the cutout on every edge.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = lp
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // A swipe shows the bars only temporarily, and then they hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private companion object {
        const val TAG = "SmwActivity"
    }
}
