/*
 * Hosts the natively loaded game on top of SDLActivity. onCreate sets environment variables before
 * super.onCreate, installs the host hooks and starts a background thread running prepare. On first
 * launch, prepare builds the game data from the ROM and posts its progress to the main thread. It
 * then releases the latch that getArguments waits on, so SDL gets its config path only once the
 * data exists. Key and motion events go to the hooks first, and the rest are mostly swallowed.
 */
package com.sytanex.nebulos.core.zelda3

import android.os.Build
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
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.zelda3.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.CommonUtils
import unnamed.RecompSaveData
import unnamed.LayoutRegistry
import unnamed.SystemBarsController
import unnamed.SystemBarsController35

class Zelda3Activity : SDLActivity() {

    private var session: Zelda3Session? = null
    private var hooks: NebulosCoreHost.Hooks? = null
    /**
     * Posts hook calls back to the main thread, because prepare runs on its own thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Counted down only on prepare's success path, after the game data exists.
     */
    private val ready = CountDownLatch(1)

    private fun immersive() {
        val window = window
        val params = window.attributes
        // Lets content draw into the display cutout and, with the next call, edge to edge under
        // the system bars.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = params
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insets = LayoutRegistry(window.decorView)
        val controller: SystemBarsController = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) SystemBarsController35(window, insets) else SystemBarsController(window, insets)
        controller.applyBehavior()
        // The IME bit (8) is handled by the keyboard controller.
        val mask = WindowInsetsCompat.Type.systemBars()
        // If the mask includes the IME bit, the keyboard controller hides the keyboard, and the
        // insets controller then hides the other bars with that bit cleared.
        if (mask and 8 != 0) {
            controller.keyboard.hide()
        }
        controller.insets.hide(mask and 8.inv())
    }

    // extra env knobs

    private fun env(name: String, value: String) {
        // Failures are logged instead of thrown, so a rejected variable does not abort onCreate.
        runCatching { Os.setenv(name, value, true) }.exceptionOrNull()?.let {
            CommonUtils.logErrorWithCause("setenv ", name, " failed: ", it, "Zelda3Activity")
        }
    }

    // the contract of libsdl

    override fun getMainSharedObject(): String = StagedGameLibrary.file(this, Zelda3Core.INSTANCE.id, "zelda3_main").absolutePath

    override fun getLibraries(): Array<String> {
        // A non-null result is an error message, rethrown as UnsatisfiedLinkError; the empty array
        // leaves SDL no further libraries to load.
        StagedGameLibrary.load(this, Zelda3Core.INSTANCE.id, "zelda3_main", "1", "A Link to the Past")?.let { throw UnsatisfiedLinkError(it) }
        return emptyArray()
    }

    override fun getArguments(): Array<String> {
        // Blocks the caller until prepare has made the game data ready.
        ready.await()
        return arrayOf(
            "--config",
            File(Zelda3Files.INSTANCE.dataDir(this), "zelda3.ini").absolutePath
        )
    }

    // lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These variables are set before super.onCreate, so they are already in the environment
        // when SDL starts.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_IOS_ORIENTATIONS", "LandscapeLeft LandscapeRight")
        SaveRoot.adopt(intent)
        val data = Zelda3Files.INSTANCE.dataDir(this)
        // A null result means the link failed, and saves then remain in the app's own data
        // directory.
        if (RecompSaveData.linkSaveDir(this, "zelda3", data, "saves", "saves") == null)
            Log.w("Zelda3Activity", "saves link failed: saves stay in files/zelda3/saves")
        env("ZELDA3_DATA_DIR", data.absolutePath)
        super.onCreate(savedInstanceState)
        // Stops here when super reports broken libraries, leaving session and hooks null; later
        // callbacks use null-safe calls on them.
        if (mBrokenLibraries) return
        immersive()
        // A missing path extra becomes an empty string, which the session and prepare both
        // receive.
        var rom = intent.getStringExtra("nebulos.zelda3.path").orEmpty()
        val title = intent.getStringExtra("nebulos.title")
        session = Zelda3Session(this, applicationContext, rom)
        hooks = NebulosCoreHost.install(this, session!!, com.sytanex.nebulos.api.System.SNES, UiOptions(title ?: "A Link to the Past"))
        hooks!!.setTargetFps(60)
        hooks!!.setLoadingText("Starting A Link to the Past")
        // A failure to start the native side is only logged, and startup continues.
        try {
            Zelda3Native.nativeStart()
        } catch (e: Throwable) {
            CommonUtils.logErrorThrowable("virtual pad: ", e, "Zelda3Activity")
        }
        // Runs preparation off the main thread so building the data does not block the UI.
        Thread({ prepare(hooks!!, rom) }, "zelda3-prepare").start()
    }

    private fun prepare(hooks: NebulosCoreHost.Hooks, rom: String) {
        try {
            Zelda3Files.INSTANCE.ensureSettings(this)
            if (!Zelda3Files.INSTANCE.hasAssets(this)) {
                ui.post { hooks.setLoadingProgress(0f, "First launch: reading the ROM") }
                val start = SystemClock.elapsedRealtime()
                Zelda3Files.INSTANCE.buildAssets(
                    this, File(rom)
                ) { frac ->
                    ui.post { hooks.setLoadingProgress(frac, "First launch: preparing the game data") }
                }?.let {
                    ui.post { hooks.error("A Link to the Past", it, true) }
                    return
                }
                Log.i("Zelda3Activity", "game data built in ${SystemClock.elapsedRealtime() - start} ms")
            }
            ui.post { hooks.setLoadingText("Starting A Link to the Past") }
            // Released before the ready notice is posted, so SDL can fetch its arguments.
            ready.countDown()
            ui.post { hooks.onGameReadyAfterPicture(300) }
        } catch (t: Throwable) {
            Log.e("Zelda3Activity", "prepare failed", t)
            ui.post { hooks.error("A Link to the Past", "Could not prepare the game: ${t.message ?: t}", true) }
        }
    }

    // LIFECYCLE

    override fun onPause() {
        // Hooks pause first, then the session releases what it holds, then SDL pauses.
        hooks?.onPause()
        session?.releaseAll()
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()

        // Ends the whole process after destruction, so no native state carries over into a later
        // launch.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes can bring the bars back, so immersive mode is applied again.
        if (hasFocus) immersive()
    }

    // INPUT

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The hooks get the first chance at each key, Back is always consumed, and only the volume
        // keys reach the default handling.
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> return super.dispatchKeyEvent(event)
        }
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Joystick, gamepad and d-pad motion that the hooks leave unhandled is consumed here
        // instead of reaching SDL.
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    companion object {
        private const val TAG = "Zelda3Activity"
    }
}
