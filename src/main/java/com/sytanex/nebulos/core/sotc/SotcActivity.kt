/*
 * Hosts a game on NativeActivity but draws into its own SurfaceView, gating the surface handoff on
 * two events that can arrive in either order. Those events are the surface being created and a
 * background import of the game data finishing. Both paths call deliverSurface, which checks both
 * conditions under one lock and hands the surface over once. surfaceDestroyed withdraws it and
 * waits a bounded time for the native side. All native surface calls run in order on a dedicated
 * thread. Input goes to the host first. Destroy cancels the import, clears the native listener and
 * ends the process.
 */
package com.sytanex.nebulos.core.sotc

import android.app.NativeActivity
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.ui.UiOptions
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Shadow of the Colossus on a NativeActivity, drawing into a SurfaceView whose surface is
 * handed to the native side once the game data is ready.
 */
public class SotcActivity : NativeActivity() {

    /**
     * Set only by the import thread after the data is ready, and never reset.
     */
    private var dataReady = false
    /**
     * Set when the surface is created and cleared on withdrawal, so deliverSurface never uses a
     * destroyed holder.
     */
    private var holder: SurfaceHolder? = null
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: SotcSession
    /**
     * True from a handoff until its withdrawal, so a second deliverSurface call from the other
     * path does nothing.
     */
    private var surfaceDelivered = false
    private lateinit var surfaceView: SurfaceView

    // Surface handoffs to the native side run on their own thread, never the UI thread.
    private val surfaceThread = HandlerThread("sotc-surface").apply { start() }
    /**
     * Posts run one at a time in order on this thread, so a destroy call cannot overtake the
     * create call posted before it.
     */
    private val surfaceHandler = Handler(surfaceThread.looper)

    // Guards dataReady, holder and surfaceDelivered.
    private val lock = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The environment must be set before the native side starts.
        prepareProcessEnvironment()

        // The staged library is loaded before super.onCreate, where NativeActivity starts its
        // native side. A problem is kept and shown only once the host is installed.
        val runtimeProblem = StagedGameLibrary.load(this, SotcCore.INSTANCE.id, "ps2EntryRunner", "1", "Shadow of the Colossus")
        // Clears any listener left in the process, so nothing reports readiness before the data
        // import sets a new one.
        SotcNative.INSTANCE.setListener(null)
        super.onCreate(savedInstanceState)
        // The SurfaceView below supplies the surface instead of the activity's own window.
        window.takeSurface(null)
        window.takeInputQueue(null)
        window.setFormat(PixelFormat.RGBA_8888)
        // The content is laid out under the system bars as well.
        window.setDecorFitsSystemWindows(false)
        val attrs = window.attributes
        // SHORT_EDGES extends the content into a cutout only on the short edges.
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        window.attributes = attrs
        surfaceView = SurfaceView(this)
        // Uses the same pixel format as the window.
        surfaceView.holder.setFormat(PixelFormat.RGBA_8888)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                synchronized(lock) {
                    this@SotcActivity.holder = holder
                }
                deliverSurface()
            }

            // Size changes are not forwarded; the native side only receives the surface once per
            // creation.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                withdrawSurface()
            }
        })
        addContentView(surfaceView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))

        // startupTimeoutMs is 20 × 60,000 = 1,200,000 ms.
        val sessionHooks = NebulosCoreHost.install(this, SotcSession(this).also { session = it }, System.PS2,
            UiOptions("Shadow of the Colossus", loadingTimeoutMs = 20 * 60_000L))
            .also { hooks = it }
        sessionHooks.setLoadingText("Starting Shadow of the Colossus")
        sessionHooks.setTargetFps(60)
        hideSystemBars()
        // Returning here skips the listener and the import. dataReady stays false, so the surface
        // is never handed over.
        if (runtimeProblem != null) {
            sessionHooks.error("Shadow of the Colossus", runtimeProblem, true)
            return
        }

        // Only code 0 reports readiness to the host, on the UI thread; every other code is
        // ignored.
        SotcNative.INSTANCE.setListener { code, _ ->
            if (code == 0) {
                runOnUiThread { hooks?.onGameReady() }
            }
        }
        // May be null and is passed to ensureReady as is.
        val importerPath = intent?.getStringExtra("nebulos.sotc.path")
        // The data import blocks, so it runs on its own thread.
        thread(name = "sotc-import") {
            val problem = SotcData.INSTANCE.ensureReady(this, importerPath) { message ->
                runOnUiThread { hooks?.setLoadingText(message) }
            }
            // On a problem dataReady stays false, so no surface is delivered.
            if (problem != null) {
                Log.e(TAG, "game data not ready: $problem")
                runOnUiThread { hooks?.error("Shadow of the Colossus", problem, true) }
                return@thread
            }
            runOnUiThread { hooks?.setLoadingText("Starting Shadow of the Colossus") }
            synchronized(lock) {
                dataReady = true
            }
            // The native side is told the data is ready before it can receive the surface.
            SotcNative.nativeDataReady(true)
            // Delivers now if the surface already exists; otherwise surfaceCreated will deliver it
            // later.
            deliverSurface()
        }
    }

    private fun prepareProcessEnvironment() {
        // Overwrite is true. A failure is logged, not thrown, so startup goes on.
        fun env(name: String, value: String) = runCatching { Os.setenv(name, value, true) }
            .onFailure { Log.w(TAG, "setenv $name failed: $it") }

        env("PS2X_NEBULOS", "1")
        env("PS2X_BOOT_ELF", File(SotcData.INSTANCE.discDir(this), "SCUS_974.72").absolutePath)
        env("PS2X_MEMCARD_DIR", SotcSaveData.INSTANCE.memcardDir(this).absolutePath)
        env("SOTC_NATIVE", "1")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // insetsController is null until the decor view exists, and then nothing is hidden.
        val controller = window.insetsController ?: return
        controller.hide(WindowInsets.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or
                InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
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

    /**
     * Forwards a message to the host. Before install, hooks is null and the call does nothing.
     */
    fun notice(message: String) {
        hooks?.notice(message)
    }

    /** Hands the surface to the native side once, after the data is ready and a holder exists. */
    private fun deliverSurface() {
        // The surface is read under the lock, but the native call is made outside it on
        // surfaceThread, so the UI thread never blocks on it.
        val surface: Surface
        synchronized(lock) {
            if (!dataReady || surfaceDelivered) return
            val currentHolder = holder ?: return
            surfaceDelivered = true
            surface = currentHolder.surface
        }
        surfaceHandler.post {
            // Any exception is swallowed, and surfaceDelivered stays true.
            try { SotcNative.nativeSurfaceCreated(surface) } catch (_: Throwable) {}
        }
    }

    /** Revokes a delivered surface and waits, bounded, for the native side to let go of it. */
    private fun withdrawSurface() {
        synchronized(lock) {
            // Cleared even when nothing was delivered, so a later data-ready call cannot deliver
            // this surface.
            holder = null
            if (!surfaceDelivered) return
            surfaceDelivered = false
        }
        val done = CountDownLatch(1)
        surfaceHandler.post {
            try { SotcNative.nativeSurfaceDestroyed() } catch (_: Throwable) {}
            done.countDown()
        }
        // surfaceDestroyed runs on the UI thread and waits at most 1500 ms. After a timeout it
        // returns even if the native side still holds the surface.
        done.await(1500L, TimeUnit.MILLISECONDS)
    }

    override fun onPause() {
        hooks?.onPause()
        // Held input is released on every pause. Any exception from the native side is ignored.
        try { SotcNative.nativeReleaseAll() } catch (_: Throwable) {}
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        // The import is stopped, and the listener is cleared so no readiness callback is posted
        // after destroy.
        SotcData.INSTANCE.cancel()
        SotcNative.INSTANCE.setListener(null)
        super.onDestroy()
        // The process is killed after the framework teardown in super.onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    companion object {
        private const val TAG = "SotcActivity"
    }
}
