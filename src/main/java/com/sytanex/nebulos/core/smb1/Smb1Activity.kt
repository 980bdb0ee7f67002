/*
 * Hosts the game as an SDL activity. It loads a staged native library, sets SDL environment
 * variables before SDL starts, and installs Nebulos host hooks around an Smb1Session. onCreate
 * starts a background prepare thread that checks the ROM. Only when that check passes does the
 * thread open the latch that getArguments blocks on, so the native game is not handed its
 * arguments until then. Key and motion events go to the hooks first, and most are then swallowed,
 * so only volume keys and non-game motion reach SDL.
 */
package com.sytanex.nebulos.core.smb1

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
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.smb1.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch

class Smb1Activity : SDLActivity() {

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Counted down only by prepare, after checkRom returns null. On a failed check or an exception
     * it is never counted down, so getArguments keeps waiting.
     */
    private val ready = CountDownLatch(1)
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: Smb1Session

    /**
     * Overwrites any existing value. Failures are logged rather than thrown, so one rejected
     * variable does not stop startup.
     */
    private fun env(k: String, v: String) {
        try { Os.setenv(k, v, true) } catch (t: Throwable) {
            Log.w(TAG, "setenv $k failed: $t")
        }
    }

    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, Smb1Core.INSTANCE.id, "SuperMarioBrosRecomp").absolutePath

    override fun getLibraries(): Array<String> {
        // load returns an error message or null, and any message is rethrown as
        // UnsatisfiedLinkError. The empty array leaves SDL nothing further to load.
        StagedGameLibrary.load(
            this, Smb1Core.INSTANCE.id, "SuperMarioBrosRecomp",
            "1", "Super Mario Bros."
        )?.let { throw UnsatisfiedLinkError(it) }
        return emptyArray()
    }

    override fun getArguments(): Array<String> {
        // Blocks the calling thread with no timeout until prepare has confirmed the ROM.
        ready.await()
        val base = Smb1Files.INSTANCE.dataDir(this)
        // A missing extra becomes an empty string as the first argument. The mods folder is
        // created on each call if absent.
        val rom = intent.getStringExtra("nebulos.smb1.path") ?: ""
        val mods = File(base, "mods").apply { mkdirs() }
        return arrayOf(
            rom,
            "--config", File(base, "config.ini").absolutePath,
            "--mods-root", mods.absolutePath,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Set before super.onCreate so they are in place when SDL starts. Game controllers are
        // limited to the single device listed.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")
        SaveRoot.adopt(intent)
        val base = Smb1Files.INSTANCE.dataDir(this)
        super.onCreate(savedInstanceState)
        // When the library load failed, the parent sets this flag and setup stops here. session
        // then stays uninitialized, which onPause checks for.
        if (mBrokenLibraries) return
        immersive()
        val path = intent.getStringExtra("nebulos.smb1.path") ?: ""
        val title = intent.getStringExtra("nebulos.title")
        session = Smb1Session(this, applicationContext, path)
        hooks = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.NES,
            UiOptions(title ?: "Super Mario Bros.")
        ).also { h ->
            h.setTargetFps(60)
            h.setLoadingText("Starting Super Mario Bros.")
            try {
                // Errors from these native calls are logged and do not stop the prepare thread
                // from being started.
                Smb1Native.nativeSetFolder(base.absolutePath)
                Smb1Native.nativeStart()
            } catch (t: Throwable) {
                Log.w(TAG, "virtual pad: $t")
            }
            Thread({ prepare(h, path) }, "smb1-prepare").start()
        }
    }

    /**
     * The isInitialized check covers the early return in onCreate, where session is never
     * assigned.
     */
    override fun onPause() { hooks?.onPause(); if (::session.isInitialized) session.releaseAll(); super.onPause() }
    /**
     * The whole process is killed after teardown, so no native state outlives this activity.
     */
    override fun onDestroy() { hooks?.onDestroy(); super.onDestroy(); Process.killProcess(Process.myPid()) }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) immersive() }

    private fun immersive() {
        val w = window
        w.attributes = w.attributes.also {
            it.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(w, false)
        WindowInsetsControllerCompat(w, w.decorView).apply {
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is consumed once the hooks decline it, and every key other than volume up, down and
        // mute is dropped before SDL sees it.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        val passToSdl = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        return if (passToSdl) super.dispatchKeyEvent(event) else true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        val gameSources = InputDevice.SOURCE_JOYSTICK or
            InputDevice.SOURCE_GAMEPAD or
            InputDevice.SOURCE_DPAD
        // Joystick, gamepad and D-pad motion that the hooks decline is consumed here. Other
        // sources fall through to SDL.
        if ((event.source and gameSources) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    // Runs on the prepare thread; getArguments() waits until the ROM check passes.
    private fun prepare(hooks: NebulosCoreHost.Hooks, romPath: String) {
        try {
            val rom = Smb1Files.INSTANCE.checkRom(File(romPath))
            if (rom != null) return prepareFail(hooks, rom)
            ready.countDown()
            // Posted to the main thread instead of being called from the prepare thread.
            ui.post { hooks.onGameReadyAfterPicture(300L) }
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed", t)
            // An exception takes the same error path as a failed check, so the latch stays closed.
            prepareFail(hooks, "Could not prepare the game: ${t.message ?: t}")
        }
    }

    private fun prepareFail(hooks: NebulosCoreHost.Hooks, msg: String) {
        // The error is reported on the main thread, with the game title as its heading.
        ui.post { hooks.error("Super Mario Bros.", msg, true) }
    }

    private companion object {
        const val TAG = "Smb1Activity"
    }
}
