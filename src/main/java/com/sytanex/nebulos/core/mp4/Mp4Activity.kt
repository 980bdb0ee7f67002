package com.sytanex.nebulos.core.mp4

import android.os.Bundle
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.smo.RuntimeLib
import com.sytanex.recompsdl.RecompPad
import com.valmelin.ValmeLinActivity
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException
import unnamed.logErrorThrowable
import unnamed.logErrorWithCause

/**
 * Metroid Prime 4: Beyond on the native recomp runtime, hosted inside the
 * Nebulos loading/overlay UI.
 */
class Mp4Activity : ValmeLinActivity() {

    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PadInputSession

    private fun aspectOriginalOnce(dataRoot: java.io.File) {
        try {
            // Our own marker beside valmelin.ini so it runs once — we
            // never touch the game-owned ini again after the default is set.
            val marker = java.io.File(dataRoot, ".aspect-original")
            // Once the marker exists, the ini is left alone, so a later user choice of aspect
            // survives.
            if (marker.exists()) return
            val iniFile = java.io.File(dataRoot, "valmelin.ini")
            if (iniFile.isFile) {
                val text = iniFile.readText()
                val re = java.util.regex.Pattern.compile("(?m)^aspect\\s*=")
                val patched = if (re.matcher(text).find()) {
                    // Multiline anchors rewrite every line starting with "aspect =". Other keys
                    // are kept.
                    java.util.regex.Pattern.compile("(?m)^aspect\\s*=.*$")
                        .matcher(text).replaceAll("aspect = original")
                } else {
                    "aspect = original\n" + text
                }
                iniFile.writeText(patched)
            } else {
                dataRoot.mkdirs()
                iniFile.writeText("aspect = original\n")
            }
            // Written only after the ini write succeeds. Any exception skips it, so the next start
            // tries again.
            marker.writeText("1")
        } catch (ignored: Throwable) {
            // Best-effort.
        }
    }

    private companion object {
        const val TAG = "Mp4Activity"

        /** Bundled driver asset name. */
        const val DRIVER_ASSET = "eden_turnip_driver.zip"

        /** Target driver filename placed in <external>/drivers/. */
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
    }

    /** Copy the bundled Turnip driver zip into <external>/drivers/, replacing the
     * old files when the cached zip's size differs from the asset's. */
    private fun installDriver() {
        try {
            val base = getExternalFilesDir(null) ?: return
            val drDir = java.io.File(base, "drivers")
            drDir.mkdirs()
            val destZip = java.io.File(drDir, DRIVER_ZIP)
            // Re-copy only when the asset size changed versus cached zip.
            val assetSize = try {
                assets.openFd(DRIVER_ASSET).use { it.length }
            } catch (ignored: Throwable) {
                -1L
            }
            // A missing zip has length 0. If openFd fails, -1 never matches a length, so the copy
            // runs on every start.
            val needCopy = destZip.length() != assetSize
            if (needCopy) {
                // Clears every file in drivers/, not just the old zip, so only the bundled driver
                // remains.
                drDir.listFiles()?.forEach { if (it.isFile) it.delete() }
                assets.open(DRIVER_ASSET).use { inp ->
                    destZip.outputStream().use { out -> inp.copyTo(out) }
                }
            }
        } catch (t: Throwable) {
            logErrorThrowable("driver setup failed: ", t, TAG)
        }
    }

    private fun env(name: String, value: String) {
        runCatching { android.system.Os.setenv(name, value, true) }
            .onFailure { logErrorWithCause("setenv ", name, " failed: ", it, TAG) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // must run before super.onCreate().
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        // Only let SDL open the controller with VID 0x5243 / PID 0x0001.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")

        // Optional env overlay: key=value lines in <external>/runtime-env-mp4.txt.
        // Ignored when missing.
        try {
            val f = java.io.File(getExternalFilesDir(null), "runtime-env-mp4.txt")
            if (f.isFile) {
                f.readLines().forEach { raw ->
                    val parts = raw.split("=", limit = 2)
                    // Lines without '=' or with a blank key are skipped. limit = 2 keeps any
                    // further '=' inside the value.
                    if (parts.size != 2 || parts[0].isBlank()) return@forEach
                    // Applied after the defaults above with overwrite on, so this file can
                    // override them.
                    env(parts[0].trim(), parts[1].trim())
                }
            }
        } catch (ignored: Throwable) {
            // Best-effort.
        }

        // Driver and env are already in place here, as the earlier comment requires.
        super.onCreate(savedInstanceState)

        session = PadInputSession(
            this,
            "Metroid Prime 4 (native port) uses the game's own saves.",
        )
        val title = intent.getStringExtra("nebulos.title") ?: "Metroid Prime 4: Beyond"
        val hooks = NebulosCoreHost.install(
            activity = this,
            session = session,
            system = com.sytanex.nebulos.api.System.SWITCH,
            options = UiOptions(
                title = title,
                loadingTimeoutMs = 3600000L,
            ),
        )
        this.hooks = hooks
        session.stateHandler = { message: String -> hooks.notice(message) }
        hooks.setLoadingText("Starting Metroid Prime 4")
        hooks.setTargetFps(60)

        // Dev-only safety net: if `NEBULOS_FORCE_READY=<ms>` is set as an env
        // var, call onGameReady() after that delay.
        try {
            // A non-numeric value gives null and no timer is scheduled.
            val forceMs = android.system.Os.getenv("NEBULOS_FORCE_READY")?.toLongOrNull()
            if (forceMs != null) {
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    // Reads the field when the timer fires, not the value captured at scheduling.
                    this.hooks?.onGameReady()
                }, forceMs)
            }
        } catch (ignored: Throwable) {
            // No env var set — fine.
        }

        // Virtual pad; best-effort.
        try {
            RecompPad.nativeStart()
        } catch (t: Throwable) {
            logErrorThrowable("virtual pad: ", t, TAG)
        }
    }

    override fun getLibraries(): Array<String> = RuntimeLib.forGame("mp4")

    override fun main() {
        // Local copy used by the UI-thread lambdas below. Null-safe calls cover a missing host.
        val h = hooks
        try {
        // A missing extra is passed on as an empty path.
        val mp4Xci = intent.getStringExtra("nebulos.mp4.path")
        val game = GameDumpLoader.prepareGame(
            this,
            "mp4",
            "010019A01E2F2000",
            mp4Xci ?: "",
            // Version "1.1.0" is accepted.
            { version: String -> if (version.trim() == "1.1.0") "" else null },
            "Metroid Prime 4: Beyond",
            Mp4XciDump.INSTANCE,
            // Progress: NaN means text only.
            { fraction: Float, text: String ->
                runOnUiThread {
                    if (fraction.isNaN()) {
                        h?.setLoadingText(text)
                    } else {
                        h?.setLoadingProgress(fraction, text)
                    }
                }
            },
        )
        val dataRoot = game.dataRoot
        RecompSaveData.resetOverlayFlags(this, dataRoot)
        // Force Original aspect only once: a marker file remembers that the
        // default was written, so the user's later choice persists.
        aspectOriginalOnce(dataRoot)
        RecompSaveData.linkSaveDirDefault(
            this,
            "mp4",
            dataRoot,
            null,
            24,
        )
        val rootPath = dataRoot.absolutePath
        // Set after the data root is known and before super.main() below.
        env("LARECOMP_DATA_ROOT", rootPath)
        Log.i(TAG, "game ${game.gameName}, data root $dataRoot")
        } catch (gd: PrepareException) {
            Log.e(TAG, "prepare failed: ${gd.message}")
            runOnUiThread {
                h?.error(gd.title, gd.message ?: "Could not prepare the game files.", true)
            }
            // Parks this thread forever so super.main() is never reached with unprepared files,
            // leaving the error screen up.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread {
                h?.error("Metroid Prime 4: Beyond", "Could not prepare the game files: $t", true)
            }
            // Same as above: block here instead of starting the runtime on a failed prepare.
            Thread.sleep(Long.MAX_VALUE)
        }
        // Game files are ready and the env is applied; dismiss the loading
        // screen 1.5s after the first picture.
        runOnUiThread {
            h?.setLoadingText("Starting Metroid Prime 4")
            h?.onGameReadyAfterPicture(1500L)
        }
        super.main()
    }

    /**
     * Joystick, gamepad and D-pad events are always consumed, even when the hooks decline them.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        hooks?.dispatchMotion(event) == true ||
            event.source and (
                InputDevice.SOURCE_JOYSTICK or
                    InputDevice.SOURCE_GAMEPAD or
                    InputDevice.SOURCE_DPAD
                ) != 0 ||
            super.dispatchGenericMotionEvent(event)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        hooks?.dispatchKey(event) == true ||
            event.keyCode == KeyEvent.KEYCODE_BACK ||
            when (event.keyCode) {
                // Volume keys go to super so the system volume still responds.
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE,
                -> super.dispatchKeyEvent(event)

                else -> true
            }

    override fun onPause() {
        // Hooks are paused before the pad is released and super runs.
        hooks?.onPause()
        // Release the virtual pad on pause so a held button doesn't stick.
        try {
            com.sytanex.recompsdl.RecompPad.nativeReleaseAll()
        } catch (ignored: Throwable) {
            // Best-effort.
        }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }
}
