/*
 * Launches a recompiled game on top of ValmeLinActivity. onCreate installs a bundled driver zip
 * and sets environment variables, both fixed ones and optional lines from a file. It then builds a
 * PadInputSession and installs the host hooks, which key and motion dispatch consult first. main
 * prepares the game's data root from a dump, imports a save, adjusts the ini once, links the save
 * dir and exports the root as LARECOMP_DATA_ROOT before handing over to super.main. The hooks
 * field is shared state: it stays null until onCreate installs it, and every use goes through a
 * null-safe call.
 */
package com.sytanex.nebulos.core.smo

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
import com.sytanex.recompsdl.RecompPad
import com.valmelin.ValmeLinActivity
import java.io.File
import java.io.FileOutputStream
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException

/**
 * NebulOS's Super Mario Odyssey launcher over the recompiled
 * ValmeLin activity: it installs the bundled Turnip driver,
 * prepares the game's data root and exports it as LARECOMP_DATA_ROOT,
 * and routes input through the NebulOS host hooks.
 */
public class SmoActivity : ValmeLinActivity() {

    /**
     * Assigned in onCreate after super.onCreate; its stateHandler later forwards session messages
     * to the hooks' notice.
     */
    private lateinit var session: PadInputSession
    /**
     * Null until NebulosCoreHost.install returns, so input that arrives earlier goes straight to
     * the local filtering below.
     */
    private var hooks: NebulosCoreHost.Hooks? = null

    // Keys the host hooks don't take are consumed here, except volume keys.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is consumed.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Only volume keys reach the base activity.
        val forward = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        // Example: a KEYCODE_BUTTON_A event that the hooks decline ends here as handled, so the
        // base activity never sees it.
        if (!forward) return true
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Controller motion never reaches the base activity.
        val fromController = (event.source and
            (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK or
                InputDevice.SOURCE_DPAD)) != 0
        // Example: a touchscreen event shares no bits with the three sources and goes to super,
        // while a joystick axis event matches and is dropped.
        if (fromController) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The driver install and all env calls run before super.onCreate; the host hooks are
        // installed only after it.
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        // Optional runtime env file: "KEY=VALUE" lines applied as environment variables.
        runCatching {
            // Read errors are swallowed by runCatching and launch goes on; variables set before
            // the failure stay set.
            File(getExternalFilesDir(null), "runtime-env-smo.txt").takeIf { it.isFile }
                ?.readLines()?.forEach { line ->
                    val kv = line.split("=", limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() }
                    kv?.let { env(it[0].trim(), it[1].trim()) }
                }
        }
        super.onCreate(savedInstanceState)

        session = PadInputSession(
            this,
            "Super Mario Odyssey (recomp) uses the game's own saves."
        )
        val h = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.SWITCH,
            UiOptions(
                intent.getStringExtra("nebulos.title") ?: "Super Mario Odyssey",
                loadingTimeoutMs = 3600000L
            )
        )
        hooks = h
        session.stateHandler = { message -> h.notice(message) }
        h.setLoadingText("Starting Super Mario Odyssey")
        h.setTargetFps(60)

        // Opt-in (env NEBULOS_FORCE_READY=<ms>): report the game ready after
        // the given delay.
        runCatching {
            // An unset or non-numeric value gives null and nothing is scheduled; "5000" posts
            // onGameReady five seconds later on the main looper.
            val ms = Os.getenv("NEBULOS_FORCE_READY")
                ?.toLongOrNull()
            if (ms != null) {
                Handler(Looper.getMainLooper()).postDelayed({ hooks?.onGameReady() }, ms)
            }
        }

        // Feed the virtual pad into the recompiled controller slot.
        runCatching { RecompPad.nativeStart() }.onFailure {
            // A failed pad start is only logged, and the activity keeps running without it.
            Log.w(TAG, "virtual pad: $it")
        }
    }

    override fun onPause() {
        hooks?.onPause()
        // A failure of the pad release is ignored, so super.onPause is still reached.
        runCatching { RecompPad.nativeReleaseAll() }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    private fun env(key: String, value: String) {
        // Overwrite is true, so lines from the runtime env file, applied after the fixed values,
        // replace them; for example SDL_JOYSTICK_HIDAPI can be set back to "1".
        runCatching { Os.setenv(key, value, true) }
            .onFailure { Log.w(TAG, "setenv $key failed: $it") }
    }

    /**
     * Copies a save folder from external storage into the data root once, keeping the previous
     * save as save.before-import.
     */
    private fun importStandaloneSave(dataRoot: File) {
        runCatching {
            val importDir = File(getExternalFilesDir(null), "smo-import/save")
            val marker = File(dataRoot, ".standalone-save-imported")
            // This return leaves the whole method, because runCatching is inline; it happens when
            // there is nothing to import or the marker shows an earlier import.
            if (!importDir.isDirectory || marker.exists()) return
            val saveDir = File(dataRoot, "save")
            if (saveDir.exists()) {
                val backup = File(dataRoot, "save.before-import")
                // The old backup is deleted first so the rename has a free target; only the latest
                // pre-import save is kept.
                backup.deleteRecursively()
                saveDir.renameTo(backup)
            }
            importDir.copyRecursively(saveDir, overwrite = true)
            marker.writeText(
                System.currentTimeMillis().toString()
            )
            // The marker and the removal of the import folder each stop a second import on later
            // launches.
            File(getExternalFilesDir(null), "smo-import").deleteRecursively()
            Log.i(TAG, "imported the standalone app's save into $saveDir")
        }.onFailure { Log.w(TAG, "save import failed: $it") }
    }

    /**
     * Copies the bundled Turnip driver zip into the drivers folder when the
     * installed copy's size differs from the asset's, clearing the folder's
     * other files first.
     */
    private fun installDriver() {
        runCatching {
            val ext = getExternalFilesDir(null) ?: return@runCatching
            val dir = File(ext, "drivers").apply { mkdirs() }
            val dst = File(dir, DRIVER_ZIP)
            // If openFd fails the length is -1, so the sizes differ and a copy is tried; a failure
            // of that copy is caught by the outer runCatching.
            val assetLen = runCatching {
                assets.openFd(DRIVER_ASSET).use { it.length }
            }.getOrDefault(-1L)
            // Only sizes are compared, so a same-size file with different content is left in
            // place.
            if (dst.length() != assetLen) {
                dir.listFiles()?.forEach { if (it.isFile) it.delete() }
                assets.open(DRIVER_ASSET).use { ins ->
                    FileOutputStream(dst).use { out -> ins.copyTo(out) }
                }
            }
        }.onFailure { Log.w(TAG, "driver setup failed: $it") }
    }

    /**
     * Sets frame_rate to 60 in valmelin.ini once per data root; a
     * marker file keeps later edits of the ini untouched.
     */
    private fun resetFrameRateOnce(dataRoot: File) {
        runCatching {
            val marker = File(dataRoot, ".fps60-reset")
            if (marker.exists()) return@runCatching
            val ini = File(dataRoot, "valmelin.ini")
                .takeIf { it.isFile }
            if (ini != null) {
                val text = ini.readText()
                // Multiline mode matches frame_rate at any line start; "frame_rate=30" becomes
                // "frame_rate = 60", and the ini is rewritten only when such a line exists.
                val re = Regex("""(?m)^frame_rate\s*=""")
                if (re.containsMatchIn(text)) {
                    ini.writeText(
                        text.replace(Regex("""(?m)^frame_rate\s*=.*$"""), "frame_rate = 60")
                    )
                }
            }
            // Written even when the ini or the key is absent, so the check never repeats for this
            // data root.
            marker.writeText("1")
        }
    }

    override fun getLibraries(): Array<String> = RuntimeLib.forGame("smo")

    // -- Game bootstrap: prepare the game's data root and export it as
    //    LARECOMP_DATA_ROOT before the recompiled activity starts ----------
    override fun main() {
        // Captured once; every UI call below is posted through runOnUiThread.
        val h = hooks
        try {
            val (dataRoot, gameName) = GameDumpLoader.prepareGame(
                this,
                "smo",
                "0100000000010000",
                intent.getStringExtra("nebulos.smo.path") ?: "",
                { v: String ->
                    if (v.trim() == "1.0.0") "" else null
                },
                "Super Mario Odyssey",
                SmoXciDump.INSTANCE,
                { progress: Float, text: String ->
                    runOnUiThread {
                        // NaN progress marks a text-only update; any other value also moves the
                        // progress display.
                        if (progress.isNaN()) {
                            h?.setLoadingText(text)
                        } else {
                            h?.setLoadingProgress(progress, text)
                        }
                    }
                }
            )
            // Steps run in a fixed order, and the env variable is exported only after all of them
            // succeed.
            importStandaloneSave(dataRoot)
            RecompSaveData.resetOverlayFlags(this, dataRoot)
            resetFrameRateOnce(dataRoot)
            RecompSaveData.linkSaveDirDefault(this, "smo", dataRoot,
                null, 24)
            env("LARECOMP_DATA_ROOT", dataRoot.absolutePath)
            Log.i(TAG, "game $gameName, data root $dataRoot")
        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: ${e.message}")
            runOnUiThread {
                h?.error(e.title, e.message ?: "Could not prepare the game files.", true)
            }
            // Parks this thread for good, so super.main is never reached after a failed
            // preparation and the error stays on screen.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread {
                h?.error("Super Mario Odyssey", "Could not prepare the game files: $t", true)
            }
            Thread.sleep(Long.MAX_VALUE)
        }
        // Reached only when preparation succeeded.
        runOnUiThread {
            h?.setLoadingText("Starting Super Mario Odyssey")
            h?.onGameReadyAfterPicture(1500L)
        }
        super.main()
    }

    private companion object {
        const val TAG = "SmoActivity"

        /** Bundled Turnip driver zip and the name it is installed under. */
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
    }
}
