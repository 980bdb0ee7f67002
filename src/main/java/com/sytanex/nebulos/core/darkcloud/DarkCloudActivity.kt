package com.sytanex.nebulos.core.darkcloud

import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import com.sytanex.recompsdl.SDLActivity
import java.io.File
import java.util.regex.Pattern
import unnamed.PadInputSession

/**
 * The SDLActivity for one Dark Cloud (Chronicle) launch.
 *
 * The game does its saving itself; the port is given a `--data` folder and a `--save`
 * folder under the per-core save root.
 */
class DarkCloudActivity : SDLActivity() {

    private var hooks: NebulosCoreHost.Hooks? = null
    // Gamepad session that maps pads to the game's buttons through DarkCloudInput.
    private lateinit var session: PadInputSession

    override fun getLibraries(): Array<String> {
        // load returns an error text or null; rethrowing it as UnsatisfiedLinkError makes it fail
        // like any other library load.
        StagedGameLibrary.load(this, DarkCloudCore.INSTANCE.id, "chronicle_main",
            "1", "Dark Cloud")?.let { error -> throw UnsatisfiedLinkError(error) }
        // The library is already loaded above, so SDLActivity is given nothing more to load.
        return emptyArray()
    }

    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, DarkCloudCore.INSTANCE.id, "chronicle_main").absolutePath

    override fun getArguments(): Array<String> {
        // Runs before the arguments reach the game, so config changes are in place before it reads
        // them.
        hideFpsOnce()
        val data = File(filesDir, "darkcloud/data")
        // Only the parent is created here; the data folder itself is left to the port.
        data.parentFile?.mkdirs()
        val saveDir = SaveRoot.coreSubDir(this, "darkcloud", "save")
        return arrayOf("--data", data.absolutePath, "--save", saveDir.absolutePath)
    }

    override fun main() {
        // Tell the host the game is starting so it can end the loading picture.
        runOnUiThread { hooks?.onGameReadyAfterPicture(1500L) }
        super.main()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // SDL hints must be set before super.onCreate, which initializes SDL.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        // HIDAPI and accelerometer joysticks are off so no extra controllers appear beside the one
        // allowed above.
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        super.onCreate(savedInstanceState)
        val gameTitle = intent.getStringExtra("nebulos.title")
        val padSession = PadInputSession(
            this,
            "Dark Cloud (Chronicle) uses the game's own saves.",
            DarkCloudInput.INSTANCE::button,
        ).also { session = it }
        val host = NebulosCoreHost.install(this, padSession, System.PS2,
            UiOptions(gameTitle ?: "Dark Cloud", loadingTimeoutMs = 1800000L))
        hooks = host
        padSession.stateHandler = { message -> host.notice(message) }
        host.setLoadingText("Starting Dark Cloud")
        host.setTargetFps(60)
        // Started last: the virtual pad dispatches into the host and session set up above.
        try {
            RecompPad.nativeStart()
        } catch (e: Throwable) {
            Log.w(TAG, "virtual pad: $e")
        }
    }

    /**
     * hooks stays null if onCreate failed before install, so every use is null-safe.
     */
    override fun onPause() { hooks?.onPause()
        // Release held virtual pad buttons while the game is not running.
        try { RecompPad.nativeReleaseAll() } catch (_: Throwable) {}
        super.onPause() }
    override fun onDestroy() { hooks?.onDestroy()
        super.onDestroy() }

    // Back is swallowed; only the volume keys reach the default handling.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) return super.dispatchKeyEvent(event)
        return true
    }

    // Gamepad, joystick and d-pad motion not taken by the host is swallowed.
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(ev) == true) return true
        // source is a bit mask that can hold several classes, so each is tested on its own.
        if ((ev.source and InputDevice.SOURCE_GAMEPAD) != 0 ||
            (ev.source and InputDevice.SOURCE_JOYSTICK) != 0 ||
            (ev.source and InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(ev)
    }
    fun hideImportStatus() {}

    fun setTouchControlsVisible(visible: Boolean) {}
    fun setTouchControlsOpacity(opacity: Float) {}

    private external fun nativeCancelFirstRun()
    fun requestDiscImage() {
        val stagedDisc = intent?.getStringExtra("nebulos.darkcloud.path")
        // The file check and the native callback run off the calling thread; null is passed when
        // the extra is missing or not a regular file.
        Thread({
            nativeDiscImageResult(stagedDisc?.takeIf { File(it).isFile })
        }, "darkcloud-disc").start()
    }

    fun showImportStatus(text: String) { runOnUiThread { hooks?.setLoadingText(text) } }
    fun showImportError(text: String) {
        runOnUiThread { hooks?.error("Dark Cloud", "The disc image could not be imported: $text", true) }
    }
    private external fun nativeDiscImageResult(path: String?)

    // One-shot: switches off the FPS counter in any config.json found, then leaves a marker
    // so later option changes are kept.
    private fun hideFpsOnce() {
        runCatching {
            val marker = File(filesDir, "darkcloud/.fps-reset2")
            // runCatching is inline, so this returns from hideFpsOnce itself.
            if (marker.exists()) return
            val on = Pattern.compile("\"show_fps\"\\s*:\\s*true")
            for (root in arrayListOf(SaveRoot.coreSubDir(this, "darkcloud", "save"), File(filesDir, "darkcloud"))) {
                for (cfg in root.walkTopDown().maxDepth(5)
                    .filter { it.isFile && it.name == "config.json" && it.length() < 262144 }) {
                    val src = cfg.readText()
                    // Files without a match are never rewritten.
                    if (on.matcher(src).find()) {
                        val patched = on.matcher(src).replaceAll("\"show_fps\": false")
                        cfg.writeText(patched)
                        Log.i(TAG, "FPS counter off in ${cfg.path}")
                    }
                }
            }
            // Written only after every file is handled; any failure leaves no marker, so the next
            // launch tries again.
            marker.parentFile?.mkdirs(); marker.writeText("1")
        }.onFailure { Log.w(TAG, "hideFpsOnce failed: $it") }
    }

    private fun env(key: String, value: String) {
        runCatching { Os.setenv(key, value, true) }
            .onFailure { Log.w(TAG, "setenv $key failed: $it") }
    }

    private companion object {
        const val TAG = "DarkCloudActivity"
    }
}
