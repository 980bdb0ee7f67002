package com.sytanex.nebulos.core.jak

import android.os.Bundle
import android.os.Process
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.jak.sdl.SDLActivity
import unnamed.CommonUtils

class JakActivity : SDLActivity() {
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: JakSession

    /** The game this launch selected; a key of [JakCore.TITLES]. */
    private val game: String
        get() = intent?.getStringExtra("nebulos.jak.game") ?: "jak1"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saves and SDL hints are prepared before super.onCreate().
        prepareProcessEnvironment()
        super.onCreate(savedInstanceState)

        // Draw edge to edge, into the display cutout.
        window.setDecorFitsSystemWindows(false)
        // The attributes are assigned back to the window so that the cutout mode takes effect.
        val attrs = window.attributes
        attrs.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        window.attributes = attrs

        session = JakSession(this)
        // The intent's title, else the selected game's.
        val title = intent.getStringExtra("nebulos.title")
            ?: JakCore.INSTANCE.titles[game] ?: "Jak and Daxter"
        hooks = NebulosCoreHost.install(this, session, System.PS2, UiOptions(
            title = title,
            loadingTimeoutMs = 2700000L,
        )).apply {
            setLoadingText("Starting $title")
            setTargetFps(60)
        }

        hideSystemBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars hidden earlier come back transiently on a swipe, so they are hidden again when
        // focus returns.
        if (hasFocus) hideSystemBars()
    }

    override fun onPause() {
        hooks?.onPause()
        // Failures are swallowed so that super.onPause() always runs.
        runCatching { JakNative.nativeReleaseAll() }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        JakData.INSTANCE.cancel()
        super.onDestroy()
        // End the whole process with the activity.
        Process.killProcess(Process.myPid())
    }

    /** @param kind 0 = game ready, 1 = notice text in [first], 2 = error with title [first] and message [second]. */
    @Suppress("unused") // called from native code
    fun onNebulosEvent(kind: Int, first: String?, second: String?) {
        // Both strings are logged as they are, including null.
        Log.i(TAG, "native event kind=$kind a=$first b=$second")
        when (kind) {
            0 -> runOnUiThread { hooks?.onGameReady() }
            // A kind 1 event with a null text is dropped, and unknown kinds are ignored.
            1 -> first?.let { runOnUiThread { hooks?.notice(it) } }
            2 -> runOnUiThread {
                hooks?.error(first ?: "Jak and Daxter", second ?: "OpenGOAL stopped.", true)
            }
        }
    }

    fun notice(text: String) {
        hooks?.notice(text)
    }

    // The host sees keys first; back is swallowed, volume keys pass through, the rest is consumed.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
            else -> true
        }
    }
    // The host sees motion first; joystick, gamepad and d-pad motion is dropped otherwise.
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    private fun hideSystemBars() {
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun prepareProcessEnvironment() {
        JakSaveData.INSTANCE.prepare(this)

        // The third argument overwrites an existing value; a failure is only logged.
        fun env(name: String, value: String) = runCatching { Os.setenv(name, value, true) }
            .onFailure { CommonUtils.logError4("setenv ", name, " failed: ", it, TAG) }

        // Only the virtual pad (0x5243/0x0001) is taken as a game controller by SDL.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        // 0 turns off SDL's HIDAPI joystick drivers, and the next line keeps the accelerometer
        // from being listed as a joystick.
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
    }

    // Blocks until the game data is ready; if it can't be, shows the error and never returns.
    override fun getArguments(): Array<String> {
        // The intent is read once, so the data check and the arguments use the same game.
        val game = game
        val path = intent?.getStringExtra("nebulos.jak.path")
        // ensureReady returns null when the data is ready, otherwise an error message; progress
        // text is posted to the UI thread, and hooks is read when the text arrives.
        val error = JakData.INSTANCE.ensureReady(this, game, path) { text ->
            hooks?.let { h -> runOnUiThread { h.setLoadingText(text) } }
        }
        // The loading text is reset even when an error follows, and the error is posted after it.
        runOnUiThread { hooks?.setLoadingText("Starting ${JakCore.INSTANCE.titles[game] ?: "Jak and Daxter"}") }
        if (error != null) {
            Log.e(TAG, "game data not ready: $error")
            runOnUiThread { hooks?.error(JakCore.INSTANCE.titles[game] ?: "Jak and Daxter", error, true) }
            // Parks this thread for good so the game never starts on missing data; an interrupt
            // would throw InterruptedException out of here.
            while (true) Thread.sleep(60000)
        }
        JakData.INSTANCE.forceAspect43(this, game)
        val dir = JakData.INSTANCE.projDir(this).absolutePath
        // argv[0] is "gk"; the config path is the project dir's "user" subfolder.
        return arrayOf(
            "gk", "--proj-path", dir, "--config-path", "$dir/user",
            "--game", game, "--", "-boot", "-fakeiso",
        )
    }

    override fun getLibraries(): Array<String> = arrayOf("jak_main")

    private companion object {
        const val TAG = "JakActivity"
    }
}
