package com.sytanex.nebulos.core.ico

import android.os.Bundle
import android.system.Os
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.synelio.icopc.IcoActivity
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import java.io.File
import unnamed.CommonUtils
import unnamed.PadInputSession

/**
 * The ICO (ico-pc) core activity: prepares the config and saves, then runs the native game
 * under the Nebulos host.
 */
class IcoCoreActivity : IcoActivity() {
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PadInputSession

    override fun onCreate(savedInstanceState: Bundle?) {
        // SDL hints, set before super.onCreate(): only the virtual pad counts as a controller.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        // 0 turns off SDL's HIDAPI joystick drivers, and the next line keeps the accelerometer
        // from being listed as a joystick.
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")

        // Seed the config, then link the game's saves.
        IcoSetup.INSTANCE.filesDir(this)?.also { files ->
            IcoSetup.INSTANCE.seedConfig(files)
            IcoSetup.INSTANCE.linkSaves(this, files)
        }

        // Use the disc path from the launch intent if it names a file.
        intent?.getStringExtra("nebulos.ico.path")?.let { path ->
            if (File(path).isFile) IcoActivity.sNebulosDisc = path
        }

        super.onCreate(savedInstanceState)

        // session is lateinit, so reading it before this line throws
        // UninitializedPropertyAccessException.
        session = PadInputSession(this, "ICO (ico-pc) uses the game's own saves.")
        hooks = NebulosCoreHost.install(this, session, System.PS2, UiOptions(
            title = intent.getStringExtra("nebulos.title") ?: "ICO",
            loadingTimeoutMs = 2700000L,
        )).also {
            // Bound after install so that state text from the session is shown as a host notice.
            session.stateHandler = { text -> it.notice(text) }
            it.setLoadingText("Starting ICO")
            it.setTargetFps(60)
        }

        // Start the virtual pad.
        try { RecompPad.nativeStart() } catch (t: Throwable) { CommonUtils.logError("virtual pad: ", t, TAG) }
    }

    override fun main() {
        // The native game loop starts here; tell the host the game is ready.
        runOnUiThread { hooks?.onGameReadyAfterPicture(1500L) }
        super.main()
    }

    override fun onPause() {
        hooks?.onPause()
        // Failures are ignored so that super.onPause() always runs.
        try { RecompPad.nativeReleaseAll() } catch (_: Throwable) {}
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    // The host sees keys first; back is swallowed, volume keys pass through, the rest is consumed.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
            else -> true
        }
    }
    // The host sees motion first; joystick, gamepad and d-pad motion is dropped otherwise.
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Dropped when any one of the three source bits is set, even if other bits are set too.
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    private fun env(name: String, value: String) {
        // The third argument overwrites an existing value; a failure is only logged and startup
        // goes on.
        runCatching { Os.setenv(name, value, true) }.onFailure {
            CommonUtils.logError4("setenv ", name, " failed: ", it, TAG)
        }
    }

    private companion object {
        const val TAG = "IcoCoreActivity"
    }
}
