/*
 * Hosts a native SDL game port whose main program is a staged shared library. onCreate sets SDL
 * and data-folder environment variables before super.onCreate, links the save folder, installs the
 * host and session, and starts the native virtual pad. It then starts a background thread that
 * makes sure the settings and the ROM are in place. getArguments blocks on a one-shot latch until
 * that thread succeeds, then passes the config path. Input handling and process teardown match the
 * sibling activity, and the session's resources are released on each pause.
 */
package com.sytanex.nebulos.core.supermetroid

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
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.supermetroid.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.CommonUtils
import unnamed.LayoutRegistry
import unnamed.RecompSaveData
import unnamed.Indices
import unnamed.SystemBarsController
import unnamed.SystemBarsController35

class SupermetroidActivity : SDLActivity() {
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Counted down only after settings and ROM are ready; if prepare fails or returns early,
     * getArguments waits forever.
     */
    private val ready = CountDownLatch(1)
    private var hooks: NebulosCoreHost.Hooks? = null
    private var session: SupermetroidSession? = null

    /** `Os.setenv` that logs a failure instead of throwing. */
    private fun env(name: String, value: String) {
        // The third argument overwrites any existing value.
        runCatching { Os.setenv(name, value, true) }
            .onFailure { CommonUtils.logErrorWithCause("setenv ", name, " failed: ", it, TAG) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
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
        // The host gets first claim; unclaimed controller motion is dropped, other motion goes to
        // the base class.
        if (hooks?.dispatchMotion(event) == true) return true
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun getArguments(): Array<String> {
        // Blocks the calling thread until prepare releases the latch.
        ready.await()
        return arrayOf("--config", File(SupermetroidFiles.INSTANCE.dataDir(this), "sm.ini").absolutePath)
    }

    override fun onPause() {
        hooks?.onPause()
        // Session resources are released after the host's pause handler runs.
        session?.releaseAll()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These are set before super.onCreate, as are the save link and SM_DATA_DIR below.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")
        // The save root is taken from the intent before the data folder is resolved from it.
        SaveRoot.adopt(intent)
        val saveDir = SupermetroidFiles.INSTANCE.dataDir(this)
        // A null result only logs a warning; saves then stay in the plain data folder.
        RecompSaveData.linkSaveDir(this, "supermetroid", saveDir, "saves", "saves")
            ?: Log.w(TAG, "saves link failed: saves stay in files/supermetroid/saves")
        env("SM_DATA_DIR", saveDir.absolutePath)
        super.onCreate(savedInstanceState)
        // With broken libraries the host, session and prepare thread are never created, so ready
        // is never released.
        if (mBrokenLibraries) return

        immersive()

        val sourcePath = intent.getStringExtra("nebulos.supermetroid.path").orEmpty()
        val snes = SupermetroidSession(this, applicationContext, sourcePath)
        session = snes
        val host = NebulosCoreHost.install(
            this,
            snes,
            System.SNES,
            UiOptions(intent.getStringExtra("nebulos.title") ?: "Super Metroid"),
        )
        hooks = host
        host.setTargetFps(60)
        host.setLoadingText("Starting Super Metroid")
        // A failure is only logged; the game still starts without the virtual pad.
        runCatching { SmNative.nativeStart() }
            .onFailure { CommonUtils.logErrorThrowable("virtual pad: ", it, TAG) }

        // Prepare runs off the main thread because copying the ROM can take a while.
        Thread({ prepare(host, sourcePath) }, "supermetroid-prepare").start()
    }

    /**
     * Makes sure the settings and the ROM are in place, then releases [ready]. Runs on its own thread; failures are
     * reported through the host.
     */
    private fun prepare(host: NebulosCoreHost.Hooks, sourcePath: String) {
        runCatching {
            SupermetroidFiles.INSTANCE.ensureSettings(this)
            if (!SupermetroidFiles.INSTANCE.hasRom(this)) {
                // copyRom returns a problem message or null; a message is reported and the
                // non-local return skips the countdown.
                SupermetroidFiles.INSTANCE.copyRom(this, File(sourcePath))?.let { return reportPrepareFailure(host, it) }
            }
            ui.post { host.setLoadingText("Starting Super Metroid") }
            // Released before the ready callback is posted, so the native side can already read
            // its arguments.
            ready.countDown()
            ui.post { host.onGameReadyAfterPicture(300) }
        }.onFailure { err ->
            Log.e(TAG, "prepare failed", err)
            // Uses the exception message, or the exception's own string when there is no message.
            reportPrepareFailure(host, "Could not prepare the game: ${err.message ?: err}")
        }
    }

    private fun reportPrepareFailure(host: NebulosCoreHost.Hooks, message: String) {
        ui.post { host.error("Super Metroid", message, true) }
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Kills the process after teardown so native state cannot carry over.
        Process.killProcess(Process.myPid())
    }

    /** Lays the game out under the display cutout and hides the system bars. */
    private fun immersive() {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        Indices.setDecorFits(window, false)
        (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // From API 35 on the 35 variant of the bars controller is used; older versions get
                // the plain one.
                SystemBarsController35(window, LayoutRegistry(window.decorView))
            } else {
                SystemBarsController(window, LayoutRegistry(window.decorView))
            }
        ).apply {
            applyBehavior()
            val types = WindowInsetsCompat.Type.systemBars()
            // Bit 8 is the IME, which goes through the registry instead of the insets controller.
            if (types and 8 != 0) keyboard.hide()
            // The other bar types are hidden through the insets controller, with bit 8 masked out.
            insets.hide(types and 8.inv())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            immersive()
        }
    }

    override fun getLibraries(): Array<String> {
        // A non-null result is a problem message and is thrown as UnsatisfiedLinkError; null means
        // the staged library loaded.
        StagedGameLibrary.load(this, SupermetroidCore.INSTANCE.id, "supermetroid_main", "1", "Super Metroid")
            ?.let { throw UnsatisfiedLinkError(it) }
        // Empty because the main program comes from getMainSharedObject instead.
        return emptyArray()
    }

    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, SupermetroidCore.INSTANCE.id, "supermetroid_main").absolutePath

    private companion object {
        const val TAG = "SupermetroidActivity"
    }
}
