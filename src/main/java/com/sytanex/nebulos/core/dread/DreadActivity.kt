package com.sytanex.nebulos.core.dread

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.smo.RuntimeLib
import com.sytanex.recompsdl.RecompPad
import com.valmelin.ValmeLinActivity
import java.io.File
import java.util.regex.Pattern
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException

/**
 * NebulOS core for Metroid Dread: stages the driver and environment, prepares
 * the game data, then starts the native port with the NebulOS HUD installed.
 */
class DreadActivity : ValmeLinActivity() {

    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PadInputSession

    // ---- host / input wiring -------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stage the bundled Turnip driver zip before the native core starts.
        installDriver()
        // Environment for the native core, set before super.onCreate().
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("LARECOMP_C0_SLICE_MS", "4")
        // Optional per-game env overrides from runtime-env-dread.txt (KEY=VALUE
        // lines). Missing or unreadable file is ignored.
        try {
            val f = java.io.File(getExternalFilesDir(null), "runtime-env-dread.txt")
            if (f.isFile) for (line in f.readLines()) {
                val kv = line.split("=", limit = 2)
                // limit = 2 keeps any further '=' in the value, so "A=b=c" sets A to "b=c". These
                // lines run after the defaults above and overwrite them.
                if (kv.size == 2 && kv[0].isNotBlank()) env(kv[0].trim(), kv[1].trim())
            }
        } catch (_: Throwable) { }
        // The native core reads these variables when it starts, so every env() call must come
        // before super.onCreate().
        super.onCreate(savedInstanceState)

        session = PadInputSession(this, "Metroid Dread (native port) uses the game's own saves.")
        val h = NebulosCoreHost.install(
            this, session, System.SWITCH,
            UiOptions(intent.getStringExtra("nebulos.title") ?: "Metroid Dread", loadingTimeoutMs = 3_600_000L),
        )
        hooks = h
        session.stateHandler = { message: String -> h.notice(message) }
        h.setLoadingText("Starting Metroid Dread")
        h.setTargetFps(60)
        // Test hook: NEBULOS_FORCE_READY=<ms> declares the game ready after that
        // delay.
        try {
            Os.getenv("NEBULOS_FORCE_READY")?.toLongOrNull()?.let { delay ->
                Handler(Looper.getMainLooper()).postDelayed(
                    { hooks?.onGameReady() }, delay)
            }
        } catch (_: Throwable) {}
        // Start the virtual pad's native side.
        try {
            RecompPad.nativeStart()
        } catch (t: Throwable) {
            Log.w(TAG, "virtual pad: $t")
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Controller motion the hooks did not consume is swallowed.
        if ((event.source and InputDevice.SOURCE_GAMEPAD) != 0
            || (event.source and InputDevice.SOURCE_JOYSTICK) != 0
            || (event.source and InputDevice.SOURCE_DPAD) != 0
        ) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true // back is swallowed
        // Every key except volume keys is consumed here, so only volume keys reach the system.
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
        ) return true // only volume keys reach the system
        return super.dispatchKeyEvent(event)
    }

    /** Native game libraries to load. */
    override fun getLibraries(): Array<String> = RuntimeLib.forGame("dread")

    override fun main() {
        // Captured once; the callbacks below all use this value.
        val h = hooks
        try {
            val (dataRoot, gameName) = GameDumpLoader.prepareGame(
                this@DreadActivity, "dread", "010093801237C000",
                intent.getStringExtra("nebulos.dread.path") ?: "",
                { version: String -> if (version.trim() == "2.1.0") "" else null },
                "Metroid Dread", DreadXciDump.INSTANCE,
                { progress: Float, phase: String ->
                    runOnUiThread {
                        // NaN progress means "phase text only", with no bar value.
                        if (progress.isNaN()) h?.setLoadingText(phase)
                        else h?.setLoadingProgress(progress, phase)
                    }
                },
            )
            RecompSaveData.resetOverlayFlags(this@DreadActivity, dataRoot)
            aspectOriginalOnce(dataRoot)
            RecompSaveData.linkSaveDirDefault(this@DreadActivity, "dread", dataRoot, null, 24)
            env("LARECOMP_DATA_ROOT", dataRoot.absolutePath)
            Log.i(TAG, "game $gameName, data root $dataRoot")
        } catch (gd: PrepareException) {
            Log.e(TAG, "prepare failed: ${gd.message}")
            runOnUiThread {
                h?.error(gd.title, gd.message ?: "Could not prepare the game files.", true)
            }
            // Parks this thread for good so super.main() never starts on missing or rejected game
            // data, and the error screen stays up.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread { h?.error("Metroid Dread", "Could not prepare the game files: $t", true) }
            // Same as above: after an unexpected failure the native game is never started.
            Thread.sleep(Long.MAX_VALUE)
        }
        // Game data is prepared; now start the game (super).
        runOnUiThread {
            h?.setLoadingText("Starting Metroid Dread")
            // Declares the game ready 14 s after start, whether or not the native side has
            // signalled it.
            Handler(Looper.getMainLooper()).postDelayed({ h?.onGameReady() }, 14_000L)
        }
        super.main()
    }

    // ---- activity plumbing ---------------------------------------------------

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        hooks?.onPause()
        // Release anything the virtual pad still holds.
        try { RecompPad.nativeReleaseAll() } catch (_: Throwable) { }
        super.onPause()
    }

    /** Sets an environment variable for the native side; failures are only logged. */
    private fun env(name: String, value: String) {
        runCatching { Os.setenv(name, value, true) }
            .exceptionOrNull()?.let { Log.w(TAG, "setenv $name failed: $it") }
    }

    /** Writes `aspect = original` into valmelin.ini once per data root. */
    private fun aspectOriginalOnce(dataRoot: File) {
        try {
            val marker = File(dataRoot, ".aspect-original")
            if (marker.exists()) return
            val ini = File(dataRoot, "valmelin.ini")
            if (ini.isFile) {
                val text = ini.readText()
                // (?m) makes ^ match at each line start. Every existing aspect line is rewritten;
                // otherwise the key is prepended.
                val updated = if (Pattern.compile("(?m)^aspect\\s*=").matcher(text).find()) {
                    Pattern.compile("(?m)^aspect\\s*=.*$").matcher(text).replaceAll("aspect = original")
                } else {
                    "aspect = original\n" + text
                }
                ini.writeText(updated)
            } else {
                dataRoot.mkdirs()
                ini.writeText("aspect = original\n")
            }
            // The marker is written only after the ini succeeds, so a failed write retries on the
            // next launch. Once it exists, later user edits to aspect are left alone.
            marker.writeText("1")
        } catch (_: Throwable) { }
    }

    /** Copy the bundled Turnip driver zip out to external files/drivers.
     *  Best-effort — a failure is only logged. */
    private fun installDriver() {
        try {
            // Without external storage, no driver is staged.
            val ext = getExternalFilesDir(null) ?: return
            val dir = File(ext, "drivers")
            dir.mkdirs()
            val out = File(dir, DRIVER_ZIP)
            // Size-gate: only re-copy when the on-disk file differs in size from
            // the bundled asset.
            val assetLen = runCatching { assets.openFd(DRIVER_ASSET).use { it.length } }.getOrDefault(-1L)
            // A missing file has length 0. If openFd fails (for example, on a compressed asset),
            // assetLen is -1, which never matches, so the zip is copied on every launch.
            if (out.length() != assetLen) {
                // One zip only: clear anything staged before.
                dir.listFiles()?.forEach { if (it.isFile) it.delete() }
                assets.open(DRIVER_ASSET).use { ins ->
                    out.outputStream().use { ins.copyTo(it) }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "driver setup failed: $t")
        }
    }

    // ---- metadata ------------------------------------------------------------

    private companion object {
        const val TAG = "DreadActivity"
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
    }
}
