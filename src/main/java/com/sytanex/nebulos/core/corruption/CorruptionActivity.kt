/*
 * Starts a native game library under SDL with a disc image path taken from the launching intent.
 * onCreate first sets environment variables, refreshes the staged library and prepares data and
 * save directories, and only then calls super.onCreate. The overrides give the SDL base class the
 * library path, the libraries to load and the command-line arguments. Any setup failure is kept in
 * problem and shown on the host's error screen instead of starting the game. Input and lifecycle
 * events go first to the NebulosCoreHost hooks and are then filtered here.
 */
package com.sytanex.nebulos.core.corruption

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
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import dev.corruption.sdl.SDLActivity
import java.io.File

/**
 * The SDL host around the Metroid Prime 3: Corruption recompilation.
 *
 * It prepares the game's data files and save root, points the game at them through the
 * environment, loads the staged game library and hands the UI over to NebulosCoreHost.
 */
class CorruptionActivity : SDLActivity() {
    private val ui = Handler(Looper.getMainLooper())
    private var rom: String = ""
    /**
     * Null means setup succeeded. A missing disc image replaces any earlier data-file message, so
     * only the last failure is shown.
     */
    private var problem: String? = null
    /**
     * Stays null until NebulosCoreHost.install runs in onCreate, so input and lifecycle calls made
     * before then skip the hooks.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: CorruptionSession

    private companion object {
        const val TAG = "CorruptionActivity"
    }

    private fun env(key: String, value: String) {
        // Overwrite is true, so existing values are replaced. A failure is only logged and does
        // not stop startup.
        runCatching { Os.setenv(key, value, true) }
            .onFailure { Log.w(TAG, "setenv $key failed: $it") }
    }

    /** Draws into the display cutout and hides the system bars. */
    private fun immersive() {
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).let {
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            it.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Points at the same staged "mp3_main" file that refresh prepares in onCreate.
     */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, CorruptionCore.INSTANCE.id, "mp3_main").absolutePath

    override fun getLibraries(): Array<String> {
        // load returns a message on failure, which is thrown as UnsatisfiedLinkError. On success
        // it returns null, and the empty array leaves the base class nothing more to load.
        StagedGameLibrary.load(this, CorruptionCore.INSTANCE.id, "mp3_main", "1", "Metroid Prime 3: Corruption")?.let { throw UnsatisfiedLinkError(it) }
        return emptyArray()
    }

    /**
     * rom is filled in onCreate before super.onCreate runs.
     */
    override fun getArguments(): Array<String> = arrayOf("--iso", rom)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        hooks?.let { if (it.dispatchMotion(event)) return true }
        // Joystick, gamepad and D-pad motion that the hooks do not claim is consumed here, so it
        // never reaches the default handler.
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    /** BACK is swallowed; only the volume keys are passed on to SDL. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        hooks?.let { if (it.dispatchKey(event)) return true }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event)
        }
        // Every other key the hooks do not claim is consumed here as well.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // If the extra is missing, the file check below records a missing-disc problem.
        rom = intent.getStringExtra("nebulos.corruption.path").orEmpty()

        // Restrict SDL's game controllers to the device with VID 0x5243 / PID 0x0001, and keep the
        // HIDAPI driver and the accelerometer joystick off. Set before SDL starts up.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")

        // Runs before super.onCreate, which asks for the library path and libraries.
        StagedGameLibrary.refresh(this, CorruptionCore.INSTANCE.id, "mp3_main", "1")

        try {
            val base = CorruptionFiles.INSTANCE.prepare(this)
            env("MP3_BASE_DIR", base.absolutePath)
            // Adopts the intent's save root before saveRoot resolves the directory.
            SaveRoot.adopt(intent)
            val nand = CorruptionFiles.INSTANCE.saveRoot(this)
            env("MP3_NAND_ROOT", nand.absolutePath)
            CorruptionFiles.INSTANCE.seedMii(this, nand)
        } catch (t: Throwable) {
            Log.e(TAG, "preparing the data files", t)
            problem = "The game's data files could not be set up: ${t.message}"
        }

        // Runs even when data preparation failed, so a missing disc is always reported.
        if (!File(rom).isFile) problem = "The disc image was not found: $rom"
        // Runs only after every environment variable is set, so the game sees them when it starts.
        super.onCreate(savedInstanceState)
        immersive()

        val title = intent.getStringExtra("nebulos.title")
        session = CorruptionSession(this, "Metroid Prime 3: Corruption (recompiled) uses the game's own saves.")
        val h = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.WII,
            UiOptions(title ?: "Metroid Prime 3: Corruption", loadingTimeoutMs = 900000L)
        )
        hooks = h
        // Forwards session notices to the host's notice display.
        session.onNotice = { h.notice(it) }
        h.setTargetFps(60)

        if (problem != null) {
            h.error("Metroid Prime 3: Corruption", problem!!, true)
            // Returns early, so neither the virtual pad nor the ready callback starts when setup
            // failed.
            return
        }

        h.setLoadingText("Starting Metroid Prime 3: Corruption")
        // A failure to start the virtual pad is only logged, and the game continues without it.
        runCatching { CorruptionPad.nativeStart() }.onFailure { Log.w(TAG, "virtual pad: $it") }
        // Posted to the main looper so it runs after onCreate returns.
        ui.post { h.onGameReadyAfterPicture(1500L) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-apply immersive mode whenever the window regains focus.
            immersive()
        }
    }

    override fun onPause() {
        hooks?.onPause()
        // Releases all virtual pad input when the activity pauses. Errors are ignored.
        runCatching { CorruptionPad.nativeReleaseAll() }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the whole process after destroy, so a later launch starts in a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
