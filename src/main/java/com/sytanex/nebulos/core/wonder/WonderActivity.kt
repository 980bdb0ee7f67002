/*
 * Hosts a native game port from an Android activity. Before the base activity's onCreate, it
 * installs a bundled driver archive and sets environment variables for the native runtime,
 * including user overrides read from a text file. Afterwards it installs the host hooks and starts
 * the virtual pad. main() then prepares the data root through GameDumpLoader and RecompSaveData,
 * forwarding progress to the hooks on the UI thread, and calls super.main() only if that
 * succeeded. Input is offered to the hooks first, and whatever they decline is swallowed except
 * the volume keys.
 */
package com.sytanex.nebulos.core.wonder

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.smo.RuntimeLib
import com.sytanex.recompsdl.RecompPad
import com.valmelin.ValmeLinActivity
import java.io.File
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException

/**
 * The Nebulos launcher host for **Super Mario Bros. Wonder**: stages the GPU driver and the
 * native runtime environment, prepares the game files, then hands off to the native port.
 */
class WonderActivity : ValmeLinActivity() {
    private companion object {
        /**
         * The asset name and the on-disk name differ: installDriver reads the first and writes the
         * second, and its size check compares the two.
         */
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
        const val TAG = "WonderActivity"
    }

    /**
     * Stays null until onCreate installs it, so every use goes through a safe call.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    /**
     * Assigned in onCreate after super.onCreate; reading it earlier throws.
     */
    private lateinit var session: PadInputSession

    /** Copies the bundled driver zip into the drivers directory unless the same size is already there. */
    private fun installDriver() {
        try {
            val dir = getExternalFilesDir(null) ?: return
            val target = File(dir, "drivers").apply { mkdirs() }
            val dst = File(target, DRIVER_ZIP)
            // A missing file has length 0, never -1. If the asset cannot be opened as a
            // descriptor, the sizes therefore never match and the copy runs on every launch.
            val assetSize = try { assets.openFd(DRIVER_ASSET).use { it.length } } catch (_: Throwable) { -1L }
            if (dst.length() == assetSize) return

            // Every plain file in the drivers directory is removed first, so only one archive
            // remains; subdirectories are kept.
            target.listFiles()?.forEach { if (it.isFile) it.delete() }
            assets.open(DRIVER_ASSET).use { input ->
                dst.outputStream().use { output -> input.copyTo(output) }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "driver setup failed: $e")
        }
    }

    private fun env(key: String, value: String) {
        // Overwrite is on, so a later call for the same key replaces the earlier value. The
        // override file relies on this, because it is read after the defaults.
        try { Os.setenv(key, value, true) } catch (e: Throwable) { Log.w(TAG, "setenv $key failed: $e") }
    }

    /** Forces `aspect = original` in the port's ini once per data root; a marker file records that it was done. */
    private fun aspectOriginalOnce(dataRoot: File) {
        try {
            // The marker is written only after the ini write succeeds, so a failure anywhere
            // retries on the next launch. Once the marker exists, later user edits to aspect are
            // left alone.
            val marker = File(dataRoot, ".aspect-original")
            if (marker.exists()) return
            val ini = File(dataRoot, "valmelin.ini")
            if (ini.isFile) {
                val text = ini.readText()
                // Multiline anchors replace every line starting with the key. For example, "fov =
                // 90\naspect = wide\n" becomes "fov = 90\naspect = original\n". "aspect_ratio = x"
                // and indented lines do not match, so aspect is prepended instead.
                val updated = if (Regex("(?m)^aspect\\s*=").containsMatchIn(text)) {
                    Regex("(?m)^aspect\\s*=.*$").replace(text, "aspect = original")
                } else {
                    "aspect = original\n" + text
                }
                ini.writeText(updated)
            } else {
                dataRoot.mkdirs()
                ini.writeText("aspect = original\n")
            }
            marker.writeText("1")
        } catch (_: Throwable) {}
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")

        // Optional KEY=VALUE overrides applied to the native runtime environment.
        try {
            val dir = getExternalFilesDir(null)
            File(dir, "runtime-env-wonder.txt").takeIf { it.isFile }?.readLines()?.forEach { line ->
                val kv = line.split("=", limit = 2)
                if (kv.size == 2 && kv[0].isNotBlank()) env(kv[0].trim(), kv[1].trim())
            }
        } catch (_: Throwable) {}

        super.onCreate(savedInstanceState)

        // The session must exist before install, which receives it.
        session = PadInputSession(this, "Super Mario Bros. Wonder (native port) uses the game's own saves.")
        val hooks = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.SWITCH,
            UiOptions(intent.getStringExtra("nebulos.title") ?: "Super Mario Bros. Wonder", loadingTimeoutMs = 3600000L),
        )
        this.hooks = hooks
        session.stateHandler = { message: String -> hooks.notice(message) }
        hooks.setLoadingText("Starting Super Mario Bros. Wonder")
        hooks.setTargetFps(60)

        // NEBULOS_FORCE_READY=<ms> reports the game as ready after that delay.
        try {
            // A missing or non-numeric value yields null and schedules nothing.
            val delay = Os.getenv("NEBULOS_FORCE_READY")?.toLongOrNull()
            if (delay != null) {
                // Reads the field when the timer fires, not when it is posted.
                Handler(Looper.getMainLooper()).postDelayed({ this.hooks?.onGameReady() }, delay)
            }
        } catch (_: Throwable) {}

        try {
            RecompPad.nativeStart()
        } catch (e: Throwable) {
            Log.w(TAG, "virtual pad: $e")
        }
    }

    override fun main() {
        // A local copy, so the UI-thread lambdas all use the instance present when main started.
        val hooks = this.hooks
        try {
            val path = intent.getStringExtra("nebulos.wonder.path")
            val (dataRoot, gameName) = GameDumpLoader.prepareGame(
                this,
                "wonder",
                "010015100B514000",
                path ?: "",
                { version: String -> if (version.trim() == "1.0.0") "" else null },
                "Super Mario Bros. Wonder",
                WonderXciDump.INSTANCE,
                { progress: Float, message: String ->
                    runOnUiThread {
                        // NaN means there is no measurable progress, only a status text.
                        if (progress.isNaN()) {
                            hooks?.setLoadingText(message)
                        } else {
                            hooks?.setLoadingProgress(progress, message)
                        }
                    }
                },
            )
            // Order matters: the ini is adjusted after the root is prepared and before configure.
            // The data root variable is set only once all three steps succeed.
            RecompSaveData.resetOverlayFlags(this, dataRoot)
            aspectOriginalOnce(dataRoot)
            RecompSaveData.linkSaveDirDefault(this, "wonder", dataRoot, null, 24)
            env("LARECOMP_DATA_ROOT", dataRoot.absolutePath)
            Log.i(TAG, "game $gameName, data root $dataRoot")
        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: " + e.message)
            runOnUiThread {
                hooks?.error(e.title, e.message ?: "Could not prepare the game files.", true)
            }
            // Keep the native thread parked; the error screen stays up.
            Thread.sleep(Long.MAX_VALUE)
        } catch (e: Throwable) {
            Log.e(TAG, "prepare crashed", e)
            runOnUiThread {
                hooks?.error("Super Mario Bros. Wonder", "Could not prepare the game files: $e", true)
            }
            Thread.sleep(Long.MAX_VALUE)
        }
        // Runs only when preparation succeeded, because both failure paths park the thread.
        runOnUiThread {
            hooks?.setLoadingText("Starting Super Mario Bros. Wonder")
            hooks?.onGameReadyAfterPicture(1500L)
        }
        super.main()
    }

    /**
     * The "wonder" key matches the one passed to GameDumpLoader.prepareGame and RecompSaveData.linkSaveDirDefault.
     */
    override fun getLibraries(): Array<String> = RuntimeLib.forGame("wonder")

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Joystick, gamepad and D-pad motion never reaches the default handling.
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is always consumed, even when the hooks decline it.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Only the volume keys fall through to the system.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
            else -> true
        }
    }

    public override fun onPause() {
        hooks?.onPause()
        try {
            // A failure here is ignored, so super.onPause always runs.
            RecompPad.nativeReleaseAll()
        } catch (_: Throwable) {}
        super.onPause()
    }

    public override fun onDestroy() {
        // The hooks are torn down before the base activity.
        hooks?.onDestroy()
        super.onDestroy()
    }
}
