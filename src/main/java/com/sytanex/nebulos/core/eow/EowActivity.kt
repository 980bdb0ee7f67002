/*
 * Prepares and launches a native game port. Before the base activity starts, it installs a bundled
 * driver zip and sets environment variables for the native runtime and SDL. It then wires a pad
 * input session and the host UI through NebulosCoreHost. main() prepares the game dump, forwarding
 * progress to the UI thread, then sets up the data root and publishes it in flagDir, which the
 * EowSession lambda reads. Input events go to the hooks first; gamepad motion and most keys that
 * the hooks decline are consumed.
 */
package com.sytanex.nebulos.core.eow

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
import java.io.FileOutputStream
import unnamed.CommonUtils
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException

/**
 * Zelda: Echoes of Wisdom native port: XCI dump extraction, bundled driver
 * install and the virtual pad via RecompPad.
 */
class EowActivity : ValmeLinActivity() {

    /**
     * Assigned in onCreate after super.onCreate; being lateinit, reading it earlier throws.
     */
    private lateinit var session: PadInputSession
    /**
     * Null until NebulosCoreHost.install returns, so every caller uses ?. and events before then
     * fall through to the rest of each handler.
     */
    private var hooks: NebulosCoreHost.Hooks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, like the env calls, so the driver file and variables exist
        // before the base activity starts.
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        env("LARECOMP_NO_CORE0", "1")
        // Restrict SDL to a single controller (0x5243/0x0001) and keep HIDAPI
        // and the accelerometer joystick off.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        // Apply KEY=VALUE lines from the optional runtime-env-eow.txt as
        // environment variables.
        try {
            // A missing file makes f null and nothing is applied.
            val f = File(getExternalFilesDir(null), "runtime-env-eow.txt").takeIf { it.isFile }
            f?.readLines()?.forEach { l ->
                val i = l.split("=", limit = 2)
                // Overwrite is on, so file entries replace the defaults set above, and later lines
                // win over earlier ones.
                if (i.size == 2 && i[0].isNotBlank()) env(i[0].trim(), i[1].trim())
            }
        } catch (t: Throwable) { /* optional */ }
        super.onCreate(savedInstanceState)
        val input = PadInputSession(
            this,
            "Echoes of Wisdom (native port) uses the game's own saves.",
            )
        session = input
        val title = intent.getStringExtra("nebulos.title")
            ?: "The Legend of Zelda: Echoes of Wisdom"
        // flagDir is read through the lambda at call time, so the session sees the root that
        // main() sets later, or null before that.
        val hooks = NebulosCoreHost.install(
            activity = this,
            session = EowSession(input) { flagDir },
            system = System.SWITCH,
            options = UiOptions(title = title, loadingTimeoutMs = 3_600_000L),
        )
        this.hooks = hooks
        // Uses the local non-null hooks, so notices go to the installed host.
        session.stateHandler = { msg: String -> hooks.notice(msg) }
        hooks.setLoadingText("Starting Echoes of Wisdom")
        hooks.setTargetFps(60)
        // Opt-in: NEBULOS_FORCE_READY=<ms> forces onGameReady() after that delay.
        try {
            val ms = Os.getenv("NEBULOS_FORCE_READY")?.toLongOrNull()
            // E.g. NEBULOS_FORCE_READY=5000 calls onGameReady after 5 s; a non-numeric value
            // parses to null and schedules nothing.
            if (ms != null) Handler(Looper.getMainLooper()).postDelayed({ this.hooks?.onGameReady() }, ms)
        } catch (t: Throwable) { }
        // Start the virtual pad; a failure is only logged.
        try { com.sytanex.recompsdl.RecompPad.nativeStart() }
        catch (t: Throwable) { CommonUtils.logErrorThrowable("virtual pad: ", t, TAG) }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // The hooks get the first chance; a null hooks compares unequal to true and falls through.
        if (hooks?.dispatchMotion(event) == true) return true
        // Gamepad, joystick and D-pad motion never reaches the default handling.
        if ((event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is swallowed, so it never reaches the default activity handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Only the volume keys get the default handling.
        val keyCode = event.keyCode
        // Every other key is consumed here.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
            keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
        ) return true
        return super.dispatchKeyEvent(event)
    }

    override fun getLibraries(): Array<String> = RuntimeLib.forGame("eow")

    override fun onPause() {
        // Host pause runs before the pad release and super.onPause.
        hooks?.onPause()
        // Release every held virtual pad button so none stays down across a background/resume.
        try { com.sytanex.recompsdl.RecompPad.nativeReleaseAll() } catch (t: Throwable) { }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    /**
     * Copy the bundled driver zip to getExternalFilesDir(null)/drivers/ when its
     * size differs from the installed copy, removing the other files there first.
     */
    private fun installDriver() {
        try {
            // The ?: return leaves installDriver without copying when external storage is
            // unavailable.
            val driversDir = File(getExternalFilesDir(null) ?: return, "drivers")
            driversDir.mkdirs()
            val zip = File(driversDir, DRIVER_ZIP)
            // sz becomes -1 when openFd fails (e.g. a compressed asset); zip.length() is never -1,
            // so the copy is then attempted on every launch.
            val sz = runCatching { assets.openFd(DRIVER_ASSET).use { it.length } }.getOrDefault(-1L)
            // Only sizes are compared; a same-size zip is kept.
            if (zip.length() != sz) {
                // Deletes the old zip too, so the copy writes into an emptied directory.
                driversDir.listFiles()?.forEach { if (it.isFile) it.delete() } // single active
                assets.open(DRIVER_ASSET).use { input -> FileOutputStream(zip).use { input.copyTo(it) } }
            }
        } catch (t: Throwable) {
            CommonUtils.logErrorThrowable("driver setup failed: ", t, TAG)
        }
    }

    private fun env(key: String, value: String) {
        try {
            // overwrite = true replaces any existing value; errors are logged, never thrown.
            Os.setenv(key, value, true)
        } catch (t: Throwable) {
            CommonUtils.logErrorWithCause("setenv ", key, " failed: ", t, TAG)
        }
    }

    @Volatile private var flagDir: File? = null
    override fun main() {
        val h = hooks
        try {
            // The version lambda maps a trimmed "1.0.0" to "" and anything else to null; the
            // progress lambda treats NaN progress as a text-only update and posts to the UI
            // thread.
            val p = GameDumpLoader.prepareGame(
                this, "eow", "01008CF01BAAC000",
                intent.getStringExtra("nebulos.eow.path") ?: "",
                { v: String ->
                    when (v.trim()) {
                        "1.0.0" -> "" // base game
                        else -> null  // not 1.0.0: not for us
                    }
                },
                "The Legend of Zelda: Echoes of Wisdom", EowXciDump.INSTANCE,
                { progress: Float, text: String ->
                    runOnUiThread {
                        // NaN progress means a text-only update
                        if (progress.isNaN()) h?.setLoadingText(text) else h?.setLoadingProgress(progress, text)
                    }
                }
            )
            val root = p.dataRoot
            // Runs before aspectOriginalOnce and the save link, all against the same root.
            RecompSaveData.resetOverlayFlags(this, root)
            aspectOriginalOnce(root)
            RecompSaveData.linkSaveDirDefault(this, "eow", root, null, 24)
            env("LARECOMP_DATA_ROOT", root.absolutePath)
            // Set last, so the session sees a root only after setup succeeded.
            flagDir = root
            Log.i(TAG, "game ${p.gameName}, data root $root")
        } catch (gd: PrepareException) {
            Log.e(TAG, "prepare failed: ${gd.message}")
            // The error shows the exception's own title, with a generic message if it has none.
            runOnUiThread {
                h?.error(gd.title, gd.message ?: "Could not prepare the game files.", fatal = true)
            }
            // Block this thread; the error dialog takes over.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread {
                h?.error("The Legend of Zelda: Echoes of Wisdom", "Could not prepare the game files: $t", fatal = true)
            }
            // Sleeping forever keeps super.main() from running after a failed preparation.
            Thread.sleep(Long.MAX_VALUE)
        }
        runOnUiThread {
            h?.setLoadingText("Starting Echoes of Wisdom")
            // Reached when preparation succeeded.
            h?.onGameReadyAfterPicture(1500L)
        }
        super.main()
    }

    /**
     * One-time startup default: write aspect = original into valmelin.ini;
     * the .aspect-original flag file keeps it from being applied again.
     */
    private fun aspectOriginalOnce(root: File) {
        try {
            // Written after the ini, so a failure before that leaves no flag and the default is
            // retried at the next start.
            val flag = File(root, ".aspect-original")
            if (flag.exists()) return
            val ini = File(root, "valmelin.ini")
            if (ini.isFile) {
                val src = ini.readText()
                // (?m) lets ^ match each line start; "aspect=wide" matches, but "aspectratio=1"
                // and an indented "  aspect=" do not.
                val out = if (Regex("""(?m)^aspect\s*=""").containsMatchIn(src))
                    // Every matching line is replaced, not only the first.
                    Regex("""(?m)^aspect\s*=.*$""").replace(src, "aspect = original")
                else "aspect = original\n$src"
                ini.writeText(out)
            } else {
                root.mkdirs()
                ini.writeText("aspect = original\n")
            }
            flag.writeText("1")
        } catch (t: Throwable) { /* best-effort */ }
    }

    private companion object {
        const val TAG = "EowActivity"

        const val DRIVER_ASSET = "eden_turnip_driver.zip"
        /**
         * Renaming this leaves no file of the new name, so its length 0 differs from the asset
         * size and the next start deletes the old file and copies.
         */
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
    }
}
