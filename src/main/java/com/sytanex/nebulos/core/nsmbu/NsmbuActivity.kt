/*
 * Hosts a native game core in a full-screen activity. onCreate builds a 4:3 surface, installs the
 * host hooks and starts a background thread that prepares the game files and sets environment
 * variables, with results posted back through the main-thread handler. The core starts once both
 * the prepared data root and a live surface exist, and either one arriving last triggers the
 * start. After that, the pause, resume, surface and destroy callbacks forward to the native
 * functions, and destroying the activity ends the process.
 */
package com.sytanex.nebulos.core.nsmbu

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.system.Os
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import java.io.File
import unnamed.RecompSaveData
import unnamed.PrepareException

/**
 * Native host for New Super Mario Bros. U Deluxe.
 *
 * - onCreate: immersive, install NebulosCoreHost, create NsmbuSession,
 *   spawn the prepare thread.
 * - prepare: set up the game files and the environment of the native core,
 *   reporting progress to the loading screen.
 * - the native core starts once the files are ready and the surface is live.
 */
class NsmbuActivity : Activity(), SurfaceHolder.Callback {
    /**
     * Assigned in onCreate and read by onPause, onResume and startWhenReady.
     */
    private lateinit var session: NsmbuSession
    /**
     * The prepare thread and gameStarted/gameEnded post through this handler, so the hooks and the
     * fields below are updated on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var hooks: NebulosCoreHost.Hooks? = null
    /**
     * Stays null until onPrepared runs, and startWhenReady returns early while it is null.
     */
    private var dataRoot: File? = null
    private var surfaceReady = false
    /**
     * Set once and never cleared, so nativeStart runs at most once per activity.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Loaded before any external function below can be called.
        System.loadLibrary("nsmbu_host")
        SaveRoot.adopt(intent)

        val surface = Screen(this)
        // The buffer is 4:3, the same ratio Screen measures to, so it scales into the view without
        // distortion.
        surface.holder.setFixedSize(1280, 960)
        surface.holder.addCallback(this)
        val root = FrameLayout(this).apply { setBackgroundColor(android.graphics.Color.BLACK) }
        root.addView(surface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        setContentView(root)
        immersive()

        session = NsmbuSession(this)
        val hooks = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.SWITCH,
            UiOptions(
                title = intent.getStringExtra("nebulos.title") ?: "New Super Mario Bros. U Deluxe",
                loadingTimeoutMs = 3600000L
            )
        )
        this.hooks = hooks
        // Notices raised by the session are shown through the host hooks.
        session.onNotice = { msg -> hooks.notice(msg) }
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting New Super Mario Bros. U Deluxe")
        // File setup can be slow, so it runs off the main thread and reports progress back through
        // ui.
        Thread({ prepare(hooks) }, "nsmbu-prepare").start()
    }

    private fun prepare(hooks: NebulosCoreHost.Hooks) {
        try {
            val dataDir = File(filesDir, "nsmbu").also { it.mkdirs() }
            // A missing path extra is passed on as an empty string.
            val prepared = NsmbuFiles.prepare(
                this, intent.getStringExtra("nebulos.nsmbu.path") ?: "", dataDir
            ) { pct: Float, text: String ->
                ui.post {
                    // NaN means no progress value, only a status line.
                    if (pct.isNaN()) hooks.setLoadingText(text)
                    else hooks.setLoadingProgress(pct, text)
                }
            }
            // A null result is only logged, and preparation continues with saves kept in the data
            // directory.
            if (RecompSaveData.linkSaveDirDefault(this, "nsmbu", dataDir, null, 24) == null)
                Log.w(TAG, "saves link failed: saves stay in files/nsmbu/save")

            // Environment read by the native core.
            env("T32_GAME_DIR", prepared.absolutePath)
            // Falls back to filesDir when external storage is unavailable.
            env("T32_LOG", File(getExternalFilesDir(null) ?: filesDir, "nsmbu.log").absolutePath)
            // Optional extra variables, one KEY=VALUE per line.
            runCatching {
                // Splits at the first '=' only, so "A=b=c" sets A to "b=c". Lines with no '=' or a
                // blank key are skipped, and any read error is swallowed by runCatching.
                File(getExternalFilesDir(null), "runtime-env-nsmbu.txt").takeIf { it.isFile }
                    ?.readLines()?.forEach { ln ->
                        ln.split("=", limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() }
                            ?.let { env(it[0].trim(), it[1].trim()) }
                    }
            }

            // Posted only after every variable is set, so the core started from onPrepared sees
            // the full environment.
            ui.post { onPrepared(hooks, dataDir) }
        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: ${e.message}")
            // A PrepareException carries its own title and message, while any other throwable gets
            // a generic one.
            ui.post { hooks.error(e.title, e.message ?: "Could not prepare the game files.", true) }
        } catch (e: Throwable) {
            Log.e(TAG, "prepare crashed", e)
            ui.post { hooks.error("New Super Mario Bros. U Deluxe", "Could not prepare the game files: $e", true) }
        }
    }

    /**
     * A failing setenv is logged and does not abort preparation.
     */
    private fun env(name: String, value: String) {
        runCatching { Os.setenv(name, value, true) }
            .exceptionOrNull()?.let { Log.w(TAG, "setenv $name failed: $it") }
    }

    private fun onPrepared(hooks: NebulosCoreHost.Hooks, dataRoot: File) {
        hooks.setLoadingText("Starting New Super Mario Bros. U Deluxe")
        this.dataRoot = dataRoot
        startWhenReady()
    }

    /** Starts the native core once the data root is prepared and the surface is live. */
    private fun startWhenReady() {
        val root = dataRoot ?: return
        // For example, if prepare finishes before surfaceChanged, this returns here, and the later
        // surfaceChanged call performs the start.
        if (started || !surfaceReady || isFinishing) return
        started = true
        nativeStart(applicationInfo.nativeLibraryDir, root.absolutePath)
        // Applies a pause state that was set during loading right after the start.
        nativePause(session.paused)
    }

    /**
     * The code is ignored, and the hooks are told the game is ready on the main thread.
     */
    fun gameStarted(code: Int) {
        ui.post { hooks?.onGameReady() }
    }

    fun gameEnded(code: Int) {
        ui.post {
            // An exit that happens while the activity or session is already closing is ignored.
            // Code 0 closes the session, and any other code shows an error pointing at the log
            // file.
            if (isFinishing || session.closing) return@post
            if (code == 0) {
                session.close()
            } else {
                hooks?.error(
                    "New Super Mario Bros. U Deluxe",
                    "The game stopped unexpectedly (code $code).\nDetails: " + File(getExternalFilesDir(null), "nsmbu.log"),
                    true
                )
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}
    /**
     * Can fire more than once, and each call hands the current surface to the core. The started
     * flag keeps repeated calls from starting it again.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        nativeSurface(holder.surface)
        surfaceReady = true
        startWhenReady()
    }
    /**
     * The core is given null so it stops using the surface that is going away.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        nativeSurface(null)
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        // Stops the core only if it was started, and the process is then killed after
        // super.onDestroy.
        if (started) nativeStop()
        super.onDestroy()
        // End the process together with the activity.
        Process.killProcess(Process.myPid())
    }

    override fun onPause() {
        hooks?.onPause()
        // Session resources are released before the core is paused.
        session.releaseAll()
        if (started) nativePause(true)
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // Restores the session's pause state instead of always unpausing.
        if (started) nativePause(session.paused)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The hooks see keys first. After that, Back is swallowed, volume keys reach the system,
        // and every other key is consumed.
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
            else -> true
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Joystick, gamepad and D-pad motion the hooks do not take is consumed rather than passed
        // to the system.
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    private fun immersive() {
        val window = window
        val attributes = window.attributes
        // Lets content extend into the display cutout area.
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = attributes
        // Returns without hiding the bars when the window has no insets controller.
        val controller = window.insetsController ?: return
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsets.Type.systemBars())
    }

    private external fun nativeStart(nativeLibraryDir: String, dataRoot: String)
    private external fun nativeSurface(surface: Surface?)
    /**
     * Public so code outside this class can send a pad's stick and trigger values to the core.
     */
    external fun nativePad(pad: Int, lx: Float, ly: Float, rx: Float, ry: Float, lt: Float, rt: Float)
    external fun nativePause(value: Boolean)
    external fun nativeStop()

    private companion object {
        const val TAG = "NsmbuActivity"
    }

    class Screen(context: android.content.Context) : android.view.SurfaceView(context) {
        /**
         * Sizes the surface to the largest 4:3 box within the offered space, which the parent
         * centers.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val maxW = View.MeasureSpec.getSize(widthMeasureSpec)
            val maxH = View.MeasureSpec.getSize(heightMeasureSpec)
            var width = maxW
            var height = maxH
            // Largest 4:3 area that fits.
            if (width * 3 > height * 4) width = height * 4 / 3 else height = width * 3 / 4
            setMeasuredDimension(width, height)
        }
    }
}
