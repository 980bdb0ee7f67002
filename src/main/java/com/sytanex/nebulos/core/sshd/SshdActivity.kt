/*
 * Prepares a game dump and its data directory, sets process environment variables and installs a
 * GPU driver zip, then starts the game through ValmeLinActivity. onCreate sets the driver and
 * environment before super.onCreate, creates the input session and installs the host hooks that
 * input dispatch, loading progress and lifecycle calls all share. main validates and prepares the
 * dump, applies one-time config and save links, and exports the data root before handing control
 * to super.main. A preparation failure reports an error on the UI thread and parks the thread so
 * the game never starts.
 */
package com.sytanex.nebulos.core.sshd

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
import java.io.FileOutputStream
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException

class SshdActivity : ValmeLinActivity() {

    /**
     * Stays null until onCreate installs the host, and every use is null-safe, so events arriving
     * before that fall through to the default handling.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PadInputSession

    // The host gets motion first; gamepad, joystick and d-pad motion it leaves is consumed here.
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        val padSources = InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD
        // The test is a bit overlap, so a device that reports a pad source together with other
        // sources is also consumed.
        if (event.source and padSources != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    // Only the volume keys reach the default handling; back and all other keys are consumed.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) return true
        return super.dispatchKeyEvent(event)
    }

    override fun getLibraries(): Array<String> =
        RuntimeLib.forGame("sshd")

    override fun main() {
        // Captured once so every callback below reports to the same hooks instance.
        val h = hooks
        val gameTitle = "The Legend of Zelda: Skyward Sword HD"
        try {
            // A missing extra becomes an empty path rather than null.
            val dumpPath = intent.getStringExtra("nebulos.sshd.path").orEmpty()
            val prep = GameDumpLoader.prepareGame(
                this,
                "sshd",
                "01002DA013484000",
                dumpPath,
                { v -> checkVersion(v) },
                gameTitle, SshdXciDump.INSTANCE,
                { p, s -> postLoadingProgress(this, h, p, s) },
            )
            val dataRoot = prep.dataRoot
            // These steps run only after preparation succeeds, since they all need the prepared
            // data root.
            RecompSaveData.resetOverlayFlags(this, dataRoot)
            aspectOriginalOnce(dataRoot)
            RecompSaveData.linkSaveDirDefault(this, "sshd", dataRoot, null, 24)
            // Exported before super.main so it is already set when the runtime starts.
            env("LARECOMP_DATA_ROOT", dataRoot.absolutePath)
            Log.i(TAG, "game ${prep.gameName}, data root $dataRoot")
        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: ${e.message}")
            runOnUiThread { reportPrepareError(h, e) }
            // Parks this thread forever so super.main is never reached after a failed preparation
            // and the error stays on screen.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread { reportPrepareCrash(h, t) }
            Thread.sleep(Long.MAX_VALUE)
        }
        runOnUiThread { notifyGameStarting(h) }

        super.main()
    }

    override fun onCreate(b: Bundle?) {
        // The driver install and the variables below precede super.onCreate so they are in place
        // before the base activity sets itself up.
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        // Optional runtime-env overrides, one KEY=VALUE per line, from the app's external files dir.
        try {
            val f = java.io.File(getExternalFilesDir(null), "runtime-env-sshd.txt")
            if (f.isFile) f.readLines().forEach { ln ->
                val kv = ln.split("=", limit = 2)
                // Split at the first '=' only, so "FOO = a=b" sets FOO to "a=b"; lines without '='
                // or with a blank key are skipped, and any read error is ignored.
                if (kv.size == 2 && kv[0].isNotBlank()) env(kv[0].trim(), kv[1].trim())
            }
        } catch (t: Throwable) {}
        super.onCreate(b)

        // Created before the host install because the host takes the session.
        session = PadInputSession(this, "Skyward Sword HD (native port) uses the game's own saves.")

        val title = intent.getStringExtra("nebulos.title") ?: "The Legend of Zelda: Skyward Sword HD"
        val h = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.SWITCH,
            UiOptions(title, loadingTimeoutMs = 3600000L)
        )
        hooks = h
        // Session messages are shown as host notices.
        session.stateHandler = { msg -> h.notice(msg) }
        h.setLoadingText("Starting Skyward Sword HD")
        h.setTargetFps(60)

        // NEBULOS_FORCE_READY=<ms> reports the game as ready after that delay.
        try {
            // A non-numeric value gives null from toLongOrNull, and then nothing is scheduled.
            Os.getenv("NEBULOS_FORCE_READY")?.toLongOrNull()?.let { delay ->
                Handler(Looper.getMainLooper()).postDelayed({ notifyGameReady(this) }, delay)
            }
        } catch (_: Throwable) {}

        // A failure here is only logged, so the activity keeps running.
        try { RecompPad.nativeStart() } catch (t: Throwable) { Log.e(TAG, "virtual pad: $t") }
    }

    override fun onDestroy() { hooks?.onDestroy(); super.onDestroy() }
    /**
     * Calls RecompPad.nativeReleaseAll, ignoring any failure, before super.onPause.
     */
    override fun onPause() { hooks?.onPause(); try { RecompPad.nativeReleaseAll() } catch (_:Throwable) {}; super.onPause() }

    // Copies the Turnip driver zip from the APK's assets into the external files "drivers" dir,
    // replacing the dir's files whenever the installed size differs from the asset's.
    private fun installDriver() {
        runCatching {
            val dir = getExternalFilesDir(null) ?: return
            val drivers = File(dir, "drivers").apply { mkdirs() }
            val out = File(drivers, DRIVER_ZIP)
            // If openFd fails, the size is -1, which no file length matches, so the zip is copied
            // again on every launch.
            val size = runCatching { assets.openFd(DRIVER_ASSET).use { it.length } }
                .getOrDefault(-1L)
            // A missing output has length 0, so the first launch always copies.
            if (out.length() != size) {
                // Deletes every file in the directory, not only the zip, so no other driver file
                // stays beside the new one.
                drivers.listFiles()?.forEach { if (it.isFile) it.delete() }
                assets.open(DRIVER_ASSET).use { inp ->
                    FileOutputStream(out).use { output -> inp.copyTo(output) }
                }
            }
        }.onFailure { Log.e(TAG, "driver setup failed: $it") }
    }

    private fun env(k: String, v: String) {
        // The overwrite flag is true, so a value already set is replaced.
        runCatching { Os.setenv(k, v, true) }.onFailure { Log.e("SshdActivity", "setenv $k failed: $it") }
    }

    // Sets "aspect = original" in valmelin.ini once; the .aspect-original file marks it done.
    private fun aspectOriginalOnce(dataRoot: File) {
        runCatching {
            val stamp = File(dataRoot, ".aspect-original")
            // Because runCatching is inline, this returns from aspectOriginalOnce itself.
            if (stamp.exists()) return
            val ini = File(dataRoot, "valmelin.ini")
            if (ini.isFile) {
                val t0 = ini.readText()
                val t1 = if (Regex("(?m)^aspect\\s*=").containsMatchIn(t0))
                    // Every line starting with "aspect" followed by '=' is replaced, e.g.
                    // "aspect=stretch" becomes "aspect = original"; with no such line the setting
                    // is prepended.
                    t0.replace(Regex("(?m)^aspect\\s*=.*$"), "aspect = original")
                else "aspect = original\n" + t0
                ini.writeText(t1)
            } else {
                dataRoot.mkdirs()
                ini.writeText("aspect = original\n")
            }
            // The stamp is written last, so a failure earlier in the block leaves no stamp and the
            // edit is retried on the next launch.
            stamp.writeText("1")
        }
    }

    private companion object {
        const val TAG = "SshdActivity"
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
        const val DRIVER_ASSET = "eden_turnip_driver.zip"

        /**
         * Returns non-null only when the trimmed version is exactly "1.0.1".
         */
        private fun checkVersion(v: String): String? =
            if (v.trim() == "1.0.1") "" else null

        private fun postLoadingProgress(a: SshdActivity, h: NebulosCoreHost.Hooks?, p: Float, s: String) =
            a.runOnUiThread { reportLoadingProgress(p, h, s) }

        // NaN progress updates the text only; otherwise both progress and text are updated.
        private fun reportLoadingProgress(p: Float, h: NebulosCoreHost.Hooks?, s: String) {
            when {
                p.isNaN() -> h?.setLoadingText(s)
                else -> h?.setLoadingProgress(p, s)
            }
        }

        private fun reportPrepareError(h: NebulosCoreHost.Hooks?, e: PrepareException) {
            // Falls back to a fixed message when the exception carries none.
            h?.error(e.title, e.message ?: "Could not prepare the game files.", true)
        }

        private fun reportPrepareCrash(h: NebulosCoreHost.Hooks?, t: Throwable) {
            h?.error("The Legend of Zelda: Skyward Sword HD", "Could not prepare the game files: $t", true)
        }

        private fun notifyGameReady(a: SshdActivity) {
            a.hooks?.onGameReady()
        }

        private fun notifyGameStarting(h: NebulosCoreHost.Hooks?) {
            h?.setLoadingText("Starting Skyward Sword HD")
            // Reached only after a successful preparation, right before super.main.
            h?.onGameReadyAfterPicture(1500L)
        }
    }
}
