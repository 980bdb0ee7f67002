/*
 * Runs a natively built game under SDL inside the NebulOS host. onCreate exports environment
 * variables and picks the save directory before super.onCreate starts SDL. It then installs the
 * host hooks and starts a background thread that stages the game files. SDL's getArguments blocks
 * on the prepared latch until that thread has set gameDir, so the game receives real --game and
 * --save paths. When staging finishes, the UI thread arms the virtual pad and hands the loading
 * dialog back to the host; staging failures go to the host's error dialog instead.
 */
package com.sytanex.nebulos.core.tphd

import android.os.Bundle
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
import dev.tphd.sdl.SDLActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.CommonUtils

/**
 * Twilight Princess HD running inside NebulOS as an [SDLActivity].
 *
 * The host stages the game library and the game files; SDL loads
 * [getMainSharedObject] and starts it with [getArguments].
 */
class TphdActivity : SDLActivity() {

    private lateinit var session: TphdSession
    private var hooks: NebulosCoreHost.Hooks? = null
    private var rom: String = ""
    /**
     * Counted down only on the successful staging path, right after gameDir is written; if staging
     * throws, the latch is left closed.
     */
    private val prepared = CountDownLatch(1)
    @Volatile private var gameDir: String = ""
    @Volatile private var saveDir: String = ""
    private var problem: String? = null

    override fun getLibraries(): Array<String> {
        // The host stages and loads the game library; a non-null result is the
        // failure message.
        val msg = StagedGameLibrary.load(this, TphdCore.INSTANCE.id, "tphd_main", "1", "Twilight Princess HD")
        // An empty list leaves all library loading to StagedGameLibrary.load above.
        if (msg != null) throw UnsatisfiedLinkError(msg)
        return emptyArray()
    }

    /**
     * Uses the same core id and library name as getLibraries, so this is the path of the library
     * that load just staged.
     */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, TphdCore.INSTANCE.id, "tphd_main").absolutePath

    override fun getArguments(): Array<String> {
        prepared.await() // blocks until the game files are staged
        // For example, once staging is done the game is started with --game <absolute staged dir>
        // --save <absolute save dir>.
        return arrayOf("--game", gameDir, "--save", saveDir)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra becomes an empty path, which is still handed to TphdFiles.ensure.
        rom = intent.getStringExtra("nebulos.tphd.path") ?: ""
        // Only the virtual pad (0x5243/0x0001) is taken as a game controller.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        // Keep SDL's HIDAPI joystick driver off; the pad is virtual.
        env("SDL_JOYSTICK_HIDAPI", "0")
        // Don't report the accelerometer as a joystick.
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        // The game's home directory, under writable app storage; set before
        // super.onCreate starts the game.
        val base = (getExternalFilesDir(null) ?: filesDir)
        // mkdirs ignores an existing directory, so repeated launches reuse the same home.
        val home = File(base, "tphd").also { it.mkdirs() }.absolutePath
        env("TPHD_HOME", home)
        env("WWHD_PRO_CONTROLLER", "1") // Pro-Controller button layout
        env("WWHD_ASPECT", "window") // aspect follows the window
        env("WWHD_VIEW_BUTTON", "0")
        // Per-game save directory, passed to the game as --save.
        SaveRoot.adopt(intent)
        saveDir = SaveRoot.coreSubDir(this, "tphd", "save").absolutePath
        // saveDir must already be set here, because getArguments waits only for gameDir, not for
        // saveDir.
        super.onCreate(savedInstanceState)
        immersive()
        session = TphdSession(
            this,
            "Twilight Princess HD (recompiled) uses the game's own saves."
        )
        val hooks = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.WIIU,
            UiOptions(
                intent.getStringExtra("nebulos.title") ?: "Twilight Princess HD",
                loadingTimeoutMs = 1800000L
            )
        )
        this.hooks = hooks
        // Session notices are forwarded to the host UI through this hooks instance.
        session.onNotice = { message -> hooks.notice(message) }
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting Twilight Princess HD")

        // Stage the game files on a background thread; getArguments waits for them.
        Thread({
            try {
                // Progress reports from staging reach the UI thread through postLoadingText.
                val games = TphdFiles.INSTANCE.ensure(
                    this,
                    rom,
                    intent.getStringExtra("nebulos.data_dir")
                ) { f, m -> postLoadingText(f, m) }
                gameDir = games.absolutePath
                // Opening the latch before posting to the UI thread lets SDL build its arguments
                // without waiting for startGame.
                prepared.countDown()
                runOnUiThread {
                    // Drop the loading dialog once the game has shown a picture.
                    startGame(hooks)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "preparing the game files", t)
                // The error is shown on the UI thread, and gameDir stays empty.
                runOnUiThread { reportSetupError(hooks, t) }
            }
        }, "tphd-prepare").start()
    }

    private fun reportSetupError(hooks: NebulosCoreHost.Hooks, t: Throwable) {
        // Falls back to a generic message when the throwable carries none.
        hooks.error(
            "Twilight Princess HD",
            t.message ?: "The game's files could not be set up.",
            true
        )
    }

    private fun startGame(hooks: NebulosCoreHost.Hooks) {
        hooks.setLoadingText("Starting Twilight Princess HD")
        // Arm the virtual pad.
        runCatching { TphdPad.nativeStart() }
            .onFailure { CommonUtils.logErrorThrowable("virtual pad: ", it, TAG) }
        hooks.onGameReadyAfterPicture(1500L)
    }

    private fun postLoadingText(f: Float, m: String) {
        // Only the message is forwarded, and it goes through the hooks field, so nothing is shown
        // while hooks is still null.
        runOnUiThread { hooks?.setLoadingText(m) }
    }

    private fun env(name: String, value: String) {
        // A failing setenv is logged and skipped, so onCreate continues with the remaining
        // variables.
        runCatching { Os.setenv(name, value, true) }.onFailure {
            CommonUtils.logErrorWithCause("setenv ", name, " failed: ", it, TAG)
        }
    }

    private fun immersive() {
        window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // hide bars
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onDestroy() {
        // The host is told before super.onDestroy tears down SDL.
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the whole process after teardown, so no native game state remains in this process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onPause() {
        hooks?.onPause()
        // Release every virtual pad input while backgrounded.
        try {
            // Any failure, including a missing native method, is ignored, so pausing always
            // reaches super.onPause.
            TphdPad.nativeReleaseAll()
        } catch (_: Throwable) {
        }
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applies the immersive setup each time focus returns.
        if (hasFocus) immersive()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val hooks = hooks
        if (hooks != null && hooks.dispatchMotion(event)) return true
        // Controller motion the hooks did not take is consumed here and never reaches the base SDL
        // activity.
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or
                InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val hooks = hooks
        if (hooks != null && hooks.dispatchKey(event)) return true
        // Back is always consumed unless the hooks took it first.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        val code = event.keyCode
        val volume = code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_VOLUME_UP ||
            code == KeyEvent.KEYCODE_VOLUME_MUTE
        // Only the volume keys reach the base class; every other key is swallowed.
        return if (volume) super.dispatchKeyEvent(event) else true
    }

    private companion object {
        private const val TAG = "TphdActivity"
    }
}
