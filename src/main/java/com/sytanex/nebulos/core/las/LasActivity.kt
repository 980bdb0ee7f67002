/*
 * Sets up an activity that launches a native game port. onCreate writes process environment
 * variables, installs a driver file and creates the host overlay and pad session, all before the
 * game thread starts. main() runs on the game thread: it prepares the game files and a data root,
 * seeds config and save links, and only then hands over to the base class. If preparation fails,
 * it shows an error and parks the thread instead. Input goes to the host hooks first, and pause
 * and destroy are forwarded to them too.
 */
package com.sytanex.nebulos.core.las

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import android.view.KeyEvent
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.nebulos.core.smo.RuntimeLib
import com.sytanex.recompsdl.RecompPad
import com.valmelin.ValmeLinActivity
import java.io.File
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException
import unnamed.logErrorThrowable
import unnamed.logErrorWithCause

class LasActivity : ValmeLinActivity() {

    /**
     * Stays null until onCreate installs the host, so every caller uses ?. and skips the hooks
     * before then.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PadInputSession

    override fun getLibraries(): Array<String> = RuntimeLib.forGame("las")

    override fun onCreate(savedInstanceState: Bundle?) {
        // The driver and every env value are set before super.onCreate, so they are already in
        // place when the base activity starts.
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        // Only the controller 0x5243/0x0001 is exposed to SDL.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        try {
            // Each line is split at its first '=', so "A=b=c" sets A to "b=c". Lines without '='
            // or with a blank key are skipped. These are applied after the built-in values and
            // overwrite them, and any read failure is ignored.
            val renv = File(getExternalFilesDir(null), "runtime-env-las.txt")
            if (renv.isFile) renv.readLines().forEach { line ->
                val p = line.split("=", limit = 2)
                if (p.size == 2 && p[0].isNotBlank()) env(p[0].trim(), p[1].trim())
            }
        } catch (_: Throwable) {}
        super.onCreate(savedInstanceState)

        val pad = PadInputSession(
            this,
            "Link's Awakening (native port) uses the game's own saves."
        )
        session = pad
        val h = NebulosCoreHost.install(
            this, pad, System.SWITCH,
            UiOptions(
                title = intent.getStringExtra("nebulos.title") ?: "The Legend of Zelda: Link's Awakening",
                loadingTimeoutMs = 3_600_000L,
            )
        )
        hooks = h
        // Pad session state changes are shown as host notices.
        pad.stateHandler = { h.notice(it) }
        h.setLoadingText("Starting Link's Awakening")
        h.setTargetFps(60)

        // NEBULOS_FORCE_READY=<ms> marks the game ready after that delay.
        try {
            // A missing or non-numeric value sets no timer. "5000" calls onGameReady on the main
            // looper after 5 s.
            val ms = Os.getenv("NEBULOS_FORCE_READY")?.toLongOrNull()
            if (ms != null) Handler(Looper.getMainLooper())
                .postDelayed({ hooks?.onGameReady() }, ms)
        } catch (_: Throwable) {}

        // Start the virtual pad.
        try { RecompPad.nativeStart() } catch (t: Throwable) {
            logErrorThrowable("virtual pad: ", t, TAG)
        }
    }

    // Runs on the game thread: prepares the game files and data root, then
    // starts the port.
    override fun main() {
        val h = hooks
        try {
            val prepared = GameDumpLoader.prepareGame(
                this,
                "las",
                "01006BB00C6F0000",
                intent.getStringExtra("nebulos.las.path").orEmpty(),
                // Accepted game versions.
                { version: String -> if (version.trim() in listOf("1.0.0", "1.0.1")) "" else null },
                "The Legend of Zelda: Link's Awakening",
                LasXciDump.INSTANCE,
                { progress: Float, message: String ->
                    runOnUiThread {
                        // A NaN progress means the callback carries a message only, so just the
                        // loading text changes.
                        if (progress.isNaN()) h?.setLoadingText(message) else h?.setLoadingProgress(progress, message)
                    }
                },
            )

            val dataRoot = prepared.dataRoot

            // These steps run in order on the prepared root, and the root path is exported last,
            // before super.main reads the environment.
            RecompSaveData.resetOverlayFlags(this, dataRoot)

            aspectOriginalOnce(dataRoot)

            RecompSaveData.linkSaveDirDefault(this, "las", dataRoot, null, 24)

            env("LARECOMP_DATA_ROOT", dataRoot.absolutePath)

            Log.i(TAG, "game ${prepared.gameName}, data root $dataRoot")

        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: ${e.message}")
            runOnUiThread {
                h?.error(e.title, e.message ?: "Could not prepare the game files.", true)
            }
            // Parks the game thread for good so super.main never starts the port, and the error
            // shown with flag true stays up.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread {
                h?.error("The Legend of Zelda: Link's Awakening", "Could not prepare the game files: $t", true)
            }
            Thread.sleep(Long.MAX_VALUE)
        }

        runOnUiThread {
            h?.setLoadingText("Starting Link's Awakening")
            h?.onGameReadyAfterPicture(1500L)
        }
        super.main()
    }

    // The host overlay gets input first; gamepad, d-pad and joystick motion
    // never reaches the base activity, and only volume keys do.
    override fun dispatchGenericMotionEvent(event: android.view.MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Any event whose source has a gamepad, d-pad or joystick bit is consumed here.
        if (event.source and
            (android.view.InputDevice.SOURCE_GAMEPAD or
             android.view.InputDevice.SOURCE_DPAD or
             android.view.InputDevice.SOURCE_JOYSTICK) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is consumed before the volume check, so it never reaches the base activity.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        val swallowRecomp = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> false
            else -> true
        }
        // Every key except the three volume keys is swallowed.
        if (swallowRecomp) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        hooks?.onPause()
        // Releases all virtual pad input on pause and ignores failures.
        try { RecompPad.nativeReleaseAll() } catch (_: Throwable) {}
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    private fun installDriver() {
        runCatching {
            val dir = getExternalFilesDir(null) ?: return@runCatching
            val drivers = File(dir, "drivers").apply { mkdirs() }
            val out = File(drivers, DRIVER_ZIP)
            // The check compares sizes only. A missing output has length 0. If openFd throws,
            // assetLen is -1, so the asset is copied again on each launch. Before copying, every
            // file in the drivers folder is deleted.
            val assetLen = runCatching { assets.openFd(DRIVER_ASSET).use { it.length } }.getOrDefault(-1L)
            if (out.length() != assetLen) {
                drivers.listFiles()?.forEach { if (it.isFile) it.delete() }
                assets.open(DRIVER_ASSET).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }.onFailure { logErrorThrowable("driver setup failed: ", it, TAG) }
    }

    // One-shot: seed "aspect = original" in valmelin.ini the first time
    // a data root is used. A marker file keeps a ratio the user picks later.
    private fun aspectOriginalOnce(dataRoot: File) {
        runCatching {
            val marker = File(dataRoot, ".aspect-original")
            if (marker.exists()) return@runCatching
            val ini = File(dataRoot, "valmelin.ini")
            if (ini.isFile) {
                val txt = ini.readText()
                // The first pattern only tests for a line starting with "aspect" and '='. The
                // second rewrites each such whole line, so "aspect = 16:9" becomes "aspect =
                // original". Indented lines don't match and get a new line prepended.
                val out = if (java.util.regex.Pattern.compile("(?m)^aspect\\s*=").matcher(txt).find()) {
                    java.util.regex.Pattern.compile("(?m)^aspect\\s*=.*\$")
                        .matcher(txt).replaceAll("aspect = original")
                } else "aspect = original\n" + txt
                ini.writeText(out)
            } else {
                dataRoot.mkdirs()
                ini.writeText("aspect = original\n")
            }
            // The marker is written last, so a failure earlier makes the next launch try again.
            marker.writeText("1")
        }
    }

    private fun env(key: String, value: String) {
        // The true flag overwrites any value already set; failures are logged, not thrown.
        runCatching { Os.setenv(key, value, true) }
            .onFailure { logErrorWithCause("setenv ", key, " failed: ", it, TAG) }
    }

    private companion object {
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
        const val DRIVER_ASSET = "eden_turnip_driver.zip"

        const val TAG = "LasActivity"
    }
}
