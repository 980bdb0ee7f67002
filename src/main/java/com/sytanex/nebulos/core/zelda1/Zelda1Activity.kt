/*
 * Starts an NES Zelda game on the SDL base activity and adds the Nebulos host's UI, input and
 * lifecycle to it. onCreate sets SDL environment variables, links the save folder, installs the
 * host hooks and starts a background thread that checks the ROM. That thread releases the ready
 * latch, and getArguments blocks on the latch until then, so the native engine gets its ROM,
 * config, save and mods paths only after a passing check. A failed check posts an error and leaves
 * the latch closed.
 */
package com.sytanex.nebulos.core.zelda1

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
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.zelda1.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.Indices
import unnamed.LayoutRegistry
import unnamed.RecompSaveData
import unnamed.SystemBarsController
import unnamed.SystemBarsController35

/**
 * Runs The Legend of Zelda on the SDL port inside the Nebulos core host.
 */
class Zelda1Activity : SDLActivity() {

    private companion object {
        const val TAG = "Zelda1Activity"
    }

    /**
     * Both fields stay null until onCreate gets past the broken-library return, which is why the
     * input and lifecycle handlers use null-safe calls.
     */
    private var session: Zelda1Session? = null
    private var hooks: NebulosCoreHost.Hooks? = null
    /**
     * Posts work from the prepare thread to the main thread, where the host hooks are called.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Counted down at most once, by prepare after a passing ROM check; getArguments waits on it.
     */
    private val ready = CountDownLatch(1)

    /**
     * Overwrites any existing value; a failure is only logged, so startup continues without that
     * variable.
     */
    private fun env(name: String, value: String) {
        try {
            Os.setenv(name, value, true)
        } catch (t: Throwable) {
            Log.e(TAG, "setenv $name failed: $t")
        }
    }

    /**
     * Runs again on every regained window focus, so the bar and cutout settings are restored after
     * dialogs or app switches.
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
        // The keyboard is hidden through its own controller, and the rest of the system bars are
        // hidden through insets with that bit masked out.
        if (bars and 8 != 0) wic.keyboard.hide()
        wic.insets.hide(bars and 8.inv())
    }

    /** off the main thread: checks the ROM, then releases getArguments() and reports the game ready. */
    private fun prepare(hooks: NebulosCoreHost.Hooks, romPath: String) {
        try {
            val problem = Zelda1Files.INSTANCE.checkRom(File(romPath))
            // Any non-null message from checkRom is a user-facing error, and the latch stays
            // closed.
            if (problem != null) return prepareFail(hooks, problem)

            ready.countDown()   // lets getArguments() return
            ui.post { hooks.onGameReadyAfterPicture(300L) }
        } catch (e: Throwable) {
            Log.e(TAG, "prepare failed", e)
            prepareFail(hooks, "Could not prepare the game: ${e.message ?: e}")
        }
    }

    private fun prepareFail(hooks: NebulosCoreHost.Hooks, message: String) {
        ui.post { hooks.error("The Legend of Zelda", message, true) }
    }

    /**
     * Host hooks get first refusal; unclaimed joystick, gamepad or D-pad motion is consumed here
     * and never passed to super, and only other sources reach the SDL base.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent) = when {
        hooks?.dispatchMotion(event) == true -> true
        event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0 -> true
        else -> super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is always consumed, so it never finishes the activity.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) return super.dispatchKeyEvent(event)
        // Every key other than the volume keys is consumed here and not passed to super.
        return true
    }

    // --- SDL glue ---

    override fun getLibraries(): Array<String> =
        StagedGameLibrary.load(this, Zelda1Core.id, "zelda1_main", "1", "The Legend of Zelda")
            ?.let { throw UnsatisfiedLinkError(it) }
            ?: arrayOf()

    /**
     * Absolute path of the staged zelda1_main library, the same library that getLibraries asks
     * StagedGameLibrary to load.
     */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, Zelda1Core.id, "zelda1_main").absolutePath

    /**
     * Runs on the thread that calls it and blocks until prepare releases the latch.
     */
    override fun getArguments(): Array<String> {
        ready.await()
        val dataDir = Zelda1Files.INSTANCE.dataDir(this)
        val romPath = intent.getStringExtra("nebulos.zelda1.path") ?: ""
        // The ROM path comes first, followed by flag and path pairs under the app's zelda1 data
        // directory.
        return arrayOf(
            romPath,
            "--config", File(dataDir, "config.ini").absolutePath,
            "--save-file", File(dataDir, "saves/zelda.sav").absolutePath,
            "--mods-root", File(dataDir, "mods").apply { mkdirs() }.absolutePath,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These are set before super.onCreate so they are already in the process environment when
        // the SDL base starts.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")

        SaveRoot.adopt(intent)
        val dataDir = Zelda1Files.INSTANCE.dataDir(this)
        // A null result means linking failed; the mkdirs after it makes sure the saves folder used
        // by --save-file exists either way.
        if (RecompSaveData.linkSaveDir(this, "zelda1", dataDir, "saves", "saves") == null)
            Log.w(TAG, "saves link failed: saves stay in files/zelda1/saves")
        File(dataDir, "saves").mkdirs()
        super.onCreate(savedInstanceState)
        // When the SDL base reports broken libraries, no host, native pad or prepare thread is set
        // up.
        if (mBrokenLibraries) return
        immersive()

        val romPath = intent.getStringExtra("nebulos.zelda1.path") ?: ""
        val title = intent.getStringExtra("nebulos.title") ?: "The Legend of Zelda"
        val session = Zelda1Session(this, applicationContext, romPath).also { this.session = it }
        val hooks = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.NES, UiOptions(title)
        ).also { this.hooks = it }
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting The Legend of Zelda")
        try {
            // A failure in the native virtual pad calls is logged, and startup continues without
            // it.
            Zelda1Native.nativeSetFolder(dataDir.absolutePath)
            Zelda1Native.nativeStart()
        } catch (t: Throwable) {
            Log.e(TAG, "virtual pad: $t")
        }

        // The ROM check runs off the main thread so onCreate returns without waiting for it.
        Thread({ prepare(hooks, romPath) }, "zelda1-prepare").start()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the whole process after the host and SDL base are torn down, so the next launch
        // starts fresh.
        Process.killProcess(Process.myPid())
    }

    override fun onPause() {
        hooks?.onPause()
        // Session resources are released on every pause, before the SDL base pauses.
        session?.releaseAll()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }
}
