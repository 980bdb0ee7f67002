/*
 * Hosts the game's native front-end: before the base activity starts, it installs a bundled driver
 * archive and sets environment variables, then registers a pad session with the core host hooks.
 * In main() it prepares the game files from the dump path in the intent, publishes the resulting
 * data root through the environment, and only then calls super.main(). Hook calls made from main()
 * are posted with runOnUiThread. Input goes to the hooks first; pad-type events and all keys
 * except volume are consumed here.
 */
package com.sytanex.nebulos.core.botw

import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.velrolor.VelroLorActivity
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.System as NSystem
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import java.io.File
import unnamed.CommonUtils
import unnamed.GameDumpLoader
import unnamed.GameInfo
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException

/** Breath of the Wild recomp front-end hosted by Nebulos. */
class BotwActivity : VelroLorActivity() {

    /**
     * Null until onCreate installs the host, so the input and lifecycle methods use safe calls and
     * skip the host when it is absent.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PadInputSession

    private fun env(name: String, value: String) {
        // Overwrite is true, so an existing value is replaced; a failure is logged rather than
        // thrown, so startup continues.
        try { Os.setenv(name, value, true) } catch (t: Throwable) { CommonUtils.logErrorWithCause("setenv ", name, " failed: ", t, TAG) }
    }

    /** Copies the bundled Turnip driver into the external "drivers" folder when its size differs. */
    private fun installDriver() {
        try {
            val base = getExternalFilesDir(null) ?: return
            val dir = File(base, "drivers").apply { mkdirs() }
            val dst = File(dir, DRIVER_ZIP)
            // A missing destination has length 0, so the first run copies; if the asset descriptor
            // cannot be opened, size is -1, which never matches, so the archive is copied on every
            // launch.
            val size = try { assets.openFd(DRIVER_ASSET).use { it.length } } catch (t: Throwable) { -1L }
            if (dst.length() != size) {
                // Every plain file in the folder is deleted first, so only the freshly copied
                // archive remains.
                dir.listFiles()?.forEach { if (it.isFile) it.delete() }
                assets.open(DRIVER_ASSET).use { a -> dst.outputStream().use { a.copyTo(it) } }
            }
        } catch (t: Throwable) {
            CommonUtils.logErrorThrowable("driver setup failed: ", t, TAG)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The driver and the variables are set before super.onCreate, ahead of anything the base
        // class starts.
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        // Only the virtual pad (0x5243/0x0001) is exposed to SDL.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        super.onCreate(savedInstanceState)

        session = PadInputSession(this, "Breath of the Wild (recomp) uses the game's own saves.")
        val hooks = NebulosCoreHost.install(this, session, NSystem.SWITCH,
            UiOptions(title = intent.getStringExtra("nebulos.title") ?: "The Legend of Zelda: Breath of the Wild",
                      loadingTimeoutMs = 3600000L))
        this.hooks = hooks
        // The lambda captures the non-null local hooks, so session messages reach the host as
        // notices.
        session.stateHandler = { message: String -> hooks.notice(message) }

        hooks.setLoadingText("Starting Breath of the Wild")
        hooks.setTargetFps(30)
        // A failure to start the virtual pad is only logged; the activity keeps running.
        try { RecompPad.nativeStart() }
        catch (t: Throwable) { CommonUtils.logErrorThrowable("virtual pad: ", t, TAG) }
    }

    override fun main() {
        val hooks = this.hooks
        // Prepares the game files from the dump path passed in the intent.
        try {
            val canon = intent.getStringExtra("nebulos.botw.path") ?: ""
            // The version callback maps a trimmed version string to a suffix: "1.8.2 " gives
            // "v182", "1.0.0" gives an empty string, and any unlisted version gives null.
            val resolved = GameDumpLoader.prepareGame(
                this, "botw", "01007EF00011E000", canon,
                { sku: String -> when (sku.trim()) {
                    "1.0.0" -> ""
                    "1.6.0" -> "v160"
                    "1.8.2" -> "v182"
                    "1.9.0" -> "v190"
                    else -> null
                }},
                "The Legend of Zelda: Breath of the Wild",
                GameInfo(41052, "01007EF00011E000"),
                { progress: Float, text: String ->
                    runOnUiThread {
                        // NaN progress means text-only updates
                        if (progress.isNaN()) {
                            if (hooks != null) hooks.setLoadingText(text)
                        } else if (hooks != null) {
                            hooks.setLoadingProgress(progress, text)
                        }
                    }
                }
            )
            // The data root is published only after preparation succeeds, so super.main() sees the
            // prepared path.
            val dest = resolved.dataRoot
            RecompSaveData.resetOverlayFlags(this, dest)
            RecompSaveData.linkSaveDirDefault(this, "botw", dest, "save-${dest.name}", 16)
            env("LARECOMP_DATA_ROOT", dest.absolutePath)
            Log.i(TAG, "game ${resolved.gameName}, data root $dest")
        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: ${e.message}")
            runOnUiThread { if (hooks != null) hooks.error(e.title, e.message ?: "Could not prepare the game files.", true) }
            // Blocking this thread for good keeps super.main() from running with unprepared files
            // while the error is shown.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread { if (hooks != null) hooks.error("The Legend of Zelda: Breath of the Wild", "Could not prepare the game files: $t", true) }
            Thread.sleep(Long.MAX_VALUE)
        }
        // Reached only on success, since both catch branches block forever.
        runOnUiThread {
            if (hooks != null) hooks.setLoadingText("Starting Breath of the Wild")
            if (hooks != null) hooks.onGameReadyAfterPicture(1500L)
        }
        super.main()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        hooks?.let { if (it.dispatchMotion(event)) return true }
        // Any event whose source has the joystick, gamepad or D-pad bit set is consumed even when
        // the hooks decline it.
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        hooks?.let { if (it.dispatchKey(event)) return true }
        // Back is consumed, volume keys fall through to the default handling, and every other key
        // is consumed.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true   // swallow Back
        val k = event.keyCode
        if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN || k == KeyEvent.KEYCODE_VOLUME_MUTE)
            return super.dispatchKeyEvent(event)
        return true
    }

    override fun onDestroy() { hooks?.onDestroy(); super.onDestroy() }

    override fun onPause() {
        hooks?.onPause()
        // Pressed virtual pad inputs are released on pause; errors here are ignored.
        try { RecompPad.nativeReleaseAll() } catch (t: Throwable) {}
        super.onPause()
    }

    private companion object {
        const val TAG = "BotwActivity"
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
    }
}
