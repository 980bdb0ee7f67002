/*
 * Hosts the native game core in a fullscreen activity with the Nebulos shell layered over it.
 * onCreate sets up the window, installs the shell hooks with a loading overlay and starts a
 * background boot thread. That thread sets the process environment and loads the native library.
 * It then prepares the game under a keep-alive service, starts the core, applies fixed options and
 * polls until the game renders. The volatile `started` and `destroyed` flags are shared between
 * the boot thread and the main thread. The first gates every call into the core from lifecycle and
 * surface callbacks, and the second stops boot work once the activity is gone.
 */
package com.sytanex.nebulos.core.wwhd

import android.app.Activity
import android.app.AlertDialog
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.system.Os
import android.text.InputFilter
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.ui.UiOptions
import java.io.File
import java.util.Locale
import org.wwhdrecomp.app.Native

/**
 * Native surface host for the libwwhd core, with the Nebulos shell (loading overlay,
 * quick menu, input hooks) layered over the native surface. */
class WwhdActivity : Activity(), SurfaceHolder.Callback, Native.Host {
    private lateinit var session: WwhdSession
    private lateinit var root: FrameLayout
    private var surfaceView: SurfaceView? = null
    private var surface: SurfaceHolder? = null
    private var surfaceW = 0
    private var surfaceH = 0
    /**
     * Set by the boot thread only after Native.start returns and read on the main thread, so it is
     * volatile for cross-thread visibility.
     */
    @Volatile private var started = false
    /**
     * Set first in onDestroy and polled by the boot thread, which then stops posting work.
     */
    @Volatile private var destroyed = false
    /**
     * Main-thread handler; the boot thread routes every shell and view update through it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Null until install returns, so every use goes through a safe call.
     */
    private var hooks: NebulosCoreHost.Hooks? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Immersive fullscreen + keep awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        var lp = window.attributes
        // Lets the native surface extend into the display cutout area instead of being letterboxed
        // around it.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = lp
        // Content lays out behind the system bars, which hideSystemBars then hides.
        window.setDecorFitsSystemWindows(false)
        window.setBackgroundDrawableResource(android.R.color.black)

        // The content view: native surface + shell view layers are added over this (index 0
        // for the surface so the overlay and controls draw above it).
        root = FrameLayout(this)
        setContentView(root)
        hideSystemBars()

        session = WwhdSession(this)
        val title = intent.getStringExtra("nebulos.title") ?: "The Legend of Zelda: The Wind Waker HD"
        // The loading timeout of 2,700,000 ms is 45 minutes, leaving room for a long first-run
        // preparation.
        hooks = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.WIIU,
            UiOptions(title, loadingTimeoutMs = 2_700_000L)
        ).also {
            it.setLoadingText("Starting Wind Waker HD")
            it.setTargetFps(60)
        }

        val gamePath = intent.getStringExtra("nebulos.wwhd.path") ?: ""
        // Preparation and native start block, so they run off the main thread.
        Thread({ boot(gamePath) }, "wwhd-boot").start()
    }

    private fun boot(gamePath: String) {
        try {
            // Environment variables are set before the library loads and before the core starts,
            // so both see them.
            prepareProcessEnvironment()
            System.loadLibrary("wwhd")
            // Routes native callbacks such as requestTextInput to this activity; onDestroy clears
            // it.
            Native.host = this

            // Keep the process alive while the game is prepared; the service is stopped on
            // every exit from the preparation, including a throw.
            var guarded = WwhdPrepare.INSTANCE.needsWork(this)
            // The keep-alive service runs only when preparation reports pending work.
            if (guarded) WwhdKeepAliveService.start(this)
            val error: String? = try {
                // The progress callback runs on the boot thread, so each update is posted to the
                // main thread.
                WwhdPrepare.INSTANCE.ensureGame(this, gamePath) { f, label ->
                    ui.post { hooks?.setLoadingProgress(f, label) }
                }
            } finally {
                if (guarded) WwhdKeepAliveService.stop(this)
            }
            // Preparation can take long; if the activity died meanwhile, the core is never
            // started.
            if (destroyed) return
            // A non-null result is a preparation failure message shown through the shell.
            if (error != null) {
                ui.post { hooks?.error("Wind Waker HD", error, true) }
                return
            }
            ui.post { hooks?.setLoadingProgress(Float.NaN, "Starting Wind Waker HD") }

            Native.setContentOverlay("")
            Native.start(
                WwhdSaveData.INSTANCE.gameDir(this).absolutePath,
                WwhdSaveData.INSTANCE.saveDir(this).absolutePath,
                WwhdSaveData.INSTANCE.shaderCacheDir(this).absolutePath,
                WwhdSaveData.INSTANCE.baseDir(this).absolutePath)
            // Set only after start succeeds; surface callbacks arriving earlier skip the core.
            started = true
            applyOptions()
            session.onNativeStarted()

            // Posted after `started` is set, so the SurfaceView's first surfaceChanged already
            // finds the core running.
            ui.post {
                showGame()
            }
            // Blocks the boot thread until the shell has been told the game is ready, or until the
            // activity is destroyed.
            watchUntilReady()
        } catch (e: Throwable) {
            Log.e(TAG, "boot failed", e)
            ui.post { hooks?.error("Wind Waker HD failed to start", e.message ?: e.toString(), true) }
        }
    }

    private fun prepareProcessEnvironment() {
        WwhdSaveData.INSTANCE.prepare(this)
        setenv("WWHD_LANGUAGE", gameLanguage())
        setenv("WWHD_RES_SCALE", "1")
        setenv("WWHD_APP_VERSION", "Nebulos WindWakerHD-Android-Plus 1.11.1 (nebulos)")
        setenv("WWHD_SHADERS_AT_START", "1")
        // File the core writes a GPU crash report to.
        setenv("WWHD_GPU_CRASH_FILE",
            File(WwhdSaveData.INSTANCE.baseDir(this), "gpu_crash.txt").absolutePath)
        // The refresh-rate variable is omitted when no usable rate exists.
        refreshRateHint()?.let { setenv("WWHD_DISPLAY_HZ", it) }
    }

    /** Fixed core options, applied once the core has started. */
    private fun applyOptions() {
        // All options share one runCatching, so a throw skips every option after it and is logged
        // once.
        runCatching {
            Native.setOption("pro_controller", 1)
            Native.setOption("fps_mode", 1)
            Native.setOption("drawdone_mode", 0)
            Native.setOption("core_mode", 3)
            Native.setOption("autosave_secs", 0)
            Native.setOption("tv_aspect", 0)
            Native.setOption("render_aspect", 1)
        }.onFailure { Log.e(TAG, "options failed", it) }
    }

    /** The system language if the game supports it, else English. */
    private fun gameLanguage(): String =
        Locale.getDefault().language.takeIf { it in setOf("en", "fr", "de", "it", "es") } ?: "en"

    private fun setenv(name: String, value: String) {
        try {
            // The third argument overwrites any existing value.
            Os.setenv(name, value, true)
        } catch (err: Throwable) {
            Log.e(TAG, "setenv $name failed: $err")
        }
    }

    /** The active display's refresh rate as a whole-Hz env value, or null when the
     *  runtime exposes no usable rate. */
    private fun refreshRateHint(): String? {
        val hz = runCatching { display?.refreshRate }.getOrNull() ?: return null
        // For example, 59.94 Hz becomes "60"; a rate of 1 or below gives null.
        return if (hz > 1f) Math.round(hz).toString() else null
    }

    private fun showGame() {
        // Guards against adding a second surface or adding one after destruction.
        if (destroyed || surfaceView != null) return
        val sv = SurfaceView(this)
        sv.holder.setFormat(PixelFormat.RGBA_8888)
        sv.holder.addCallback(this)
        surfaceView = sv
        // Index 0 keeps the game surface below the shell's overlay and controls.
        root.addView(sv, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun watchUntilReady() {
        // Reports shader-cache progress, then waits until the game renders (or a deadline
        // passes) before telling the shell the game is ready.
        val wait0 = SystemClock.uptimeMillis()
        while (!destroyed) {
            val p = runCatching { Native.cacheProgress() }.getOrNull()
            // When the first entry is 1, entries 1 and 2 are done and total counts. For example,
            // [1, 250, 1000] shows "Preparing shaders  25%".
            if (p != null && p[0] == 1L && p.size >= 3) {
                val total = p[2]
                if (total > 0) {
                    val f = (p[1].toDouble() / total).toFloat().coerceIn(0f, 1f)
                    ui.post { hooks?.setLoadingProgress(f, "Preparing shaders  ${(f * 100f).toInt()}%") }
                }
            }
            val m = p?.get(0)
            // The ready check starts when progress is unavailable, the first entry is 2, or the
            // first entry is 0 for more than 4 s.
            if (p == null || m == 2L ||
                (m == 0L && SystemClock.uptimeMillis() - wait0 > 4_000)) {
                val perf = runCatching {
                    val a = Native.perfStats()
                    (a[3] as Number).toFloat()
                }.getOrDefault(0f)
                // Ready is reported once the fourth perf stat exceeds 1, or after 40 s. If
                // perfStats throws, 0 is used, so only the 40 s deadline applies.
                if (perf > 1f || SystemClock.uptimeMillis() - wait0 > 40_000) {
                    if (!destroyed) ui.post { hooks?.onGameReady() }
                    return
                }
            }
            // The loop polls every 200 ms; an interrupt ends it without reporting ready.
            try { Thread.sleep(200) } catch (_: InterruptedException) { return }
        }
    }

    /**
     * Called from native code; the dialog is built on the main thread.
     */
    override fun requestTextInput(initial: String?, maxLen: Int) {
        ui.post {
            val input = android.widget.EditText(this)
            input.setText(initial ?: "")
            input.setSelection(input.text.length)
            input.setSingleLine(true)
            // A maxLen of 0 or less falls back to a 16-character cap.
            val cap = if (maxLen > 0) maxLen else 16
            input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(cap))
            // Guarantees textInputDone reaches the core at most once, though OK, Cancel and the
            // cancel listener can each fire.
            var finished = false
            fun done(applied: Boolean, text: String) {
                if (finished) return
                finished = true
                Native.textInputDone(applied, text)
            }
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Enter text")
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> done(true, input.text.toString()) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> done(false, "") }
                .setOnCancelListener { done(false, "") }
                .show()
        }
    }

    /**
     * Rumble requests from the core are accepted and ignored.
     */
    override fun rumble(pad: ByteArray, strong: Int) {}
    override fun rumbleHold(on: Boolean) {}

    // --- SurfaceHolder.Callback (native GL presents) ---

    override fun surfaceCreated(holder: SurfaceHolder) {}

    /**
     * Holder and size are always recorded, but the core is only told once started.
     */
    override fun surfaceChanged(holder: SurfaceHolder, fmt: Int, w: Int, h: Int) {
        surface = holder; surfaceW = w; surfaceH = h
        if (started) {
            // Renderer presents into the whole window; hand the core the full surface rect.
            val left = 0f; val top = 0f
            val right = w.toFloat(); val bottom = h.toFloat()
            runCatching {
                // The rect is x, y, width, height over the whole surface. For example, 1920×1080
                // gives [0, 0, 1920, 1080].
                Native.setLayout(floatArrayOf(left, top, right - left, bottom - top), null, false)
                Native.surfaceChanged(holder.surface)
            }.onFailure { Log.e(TAG, "surface failed", it) }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
        // Failures are swallowed because the surface is going away regardless.
        if (started) runCatching { Native.surfaceDestroyed() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The shell hooks get every key first.
        if (hooks?.dispatchKey(event) == true) return true
        // BACK is swallowed.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Volume and mute keys stay with the system.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Joystick, gamepad and D-pad motion is consumed here.
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    /** Hides the system bars; they reappear transiently on swipe. */
    private fun hideSystemBars() {
        val control = window.insetsController ?: return
        control.hide(WindowInsets.Type.systemBars())
        control.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onPause() {
        hooks?.onPause()
        // Session resources are released and the core paused on every pause.
        session.releaseAll()
        if (started) runCatching { Native.setPaused(true) }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        // While the shell menu is open, resume leaves the core paused.
        hooks?.let { h ->
            if (h.menu?.isOpen == true) return
        }
        if (started) runCatching { Native.setPaused(false) }
    }

    override fun onDestroy() {
        // Set before teardown so the boot thread stops as early as possible.
        destroyed = true
        // Native callbacks arriving after this no longer reach the destroyed activity.
        Native.host = null
        hooks?.onDestroy()
        super.onDestroy()
    }

    /**
     * Safe to call from any thread, since the message is posted to the main thread.
     */
    internal fun notice(msg: String) {
        ui.post { hooks?.notice(msg) }
    }

    private companion object {
        @Deprecated("") const val TAG = "WwhdActivity"
    }
}
