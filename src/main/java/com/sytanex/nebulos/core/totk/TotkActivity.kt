package com.sytanex.nebulos.core.totk

import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import com.priritia.PririTiaActivity
import java.io.File
import java.io.FileOutputStream
import unnamed.GameDumpLoader
import unnamed.GameInfo
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException

/**
 * Tears of the Kingdom recomp host, a [PririTiaActivity]. It prepares
 * the caller-supplied game files, installs the bundled Turnip driver, starts
 * the NebulOS virtual pad and routes loading state and errors through the
 * host API.
 */
class TotkActivity : PririTiaActivity() {

    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: PadInputSession

    /** Host hooks see motion first; gamepad, D-pad and joystick motion never reaches SDL. */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Hooks that return true consume the event; false or no hooks falls through to the checks
        // below.
        hooks?.dispatchMotion(event)?.let { if (it) return true }
        val src = event.source
        if ((src and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD or InputDevice.SOURCE_JOYSTICK)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        hooks?.dispatchKey(event)?.let { if (it) return true }
        // Back is swallowed and never reaches the default handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Only the volume keys go on to the default handling; every other key
        // is kept from SDL.
        val vk = event.keyCode
        if (vk != KeyEvent.KEYCODE_VOLUME_UP && vk != KeyEvent.KEYCODE_VOLUME_DOWN &&
            vk != KeyEvent.KEYCODE_VOLUME_MUTE) return true
        return super.dispatchKeyEvent(event)
    }

    override fun main() {
        // The lambdas below use this snapshot of the hooks taken when main starts.
        val hooks = this.hooks
        try {
            val prep = GameDumpLoader.prepareGame(
                this,
                "totk",
                "0100F2C0115B6000",
                intent.getStringExtra("nebulos.totk.path") ?: "",
                GameDumpLoader::totkFolder,
                "The Legend of Zelda: Tears of the Kingdom",
                GameInfo(304243, "0100F2C0115B6000"),
            ) { progress, text ->
                runOnUiThread {
                    // A NaN progress means there is only a status text to show.
                    if (progress.isNaN()) hooks?.setLoadingText(text) else hooks?.setLoadingProgress(progress, text)
                }
            }
            val dataRoot = prep.dataRoot
            importStandaloneSave(dataRoot)
            RecompSaveData.resetOverlayFlags(this, dataRoot)
            RecompSaveData.linkSaveDirDefault(this, "totk", dataRoot, null, 24)
            // The data root is exported only after the save import and the overlay and save-dir
            // setup have run on it.
            env("LARECOMP_DATA_ROOT", dataRoot.absolutePath)
            Log.i("TotkActivity", "game ${prep.gameName}, data root $dataRoot")
        } catch (f: PrepareException) {
            Log.e("TotkActivity", "prepare failed: ${f.message}")
            runOnUiThread {
                hooks?.error(f.title, f.message ?: "Could not prepare the game files.", true)
            }
            // Park this thread; the error is shown on the UI thread.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            Log.e("TotkActivity", "prepare crashed", t)
            runOnUiThread {
                hooks?.error("The Legend of Zelda: Tears of the Kingdom", "Could not prepare the game files: $t", true)
            }
            Thread.sleep(Long.MAX_VALUE)
        }
        runOnUiThread {
            hooks?.setLoadingText("Starting Tears of the Kingdom")
            hooks?.onGameReadyAfterPicture(1500L)
        }
        // This is reached only after a successful prepare, because both failure branches park the
        // thread.
        super.main()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The driver and the variables below are in place before super.onCreate runs.
        installDriver()
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        // Only the 0x5243/0x0001 device is taken as an SDL game controller.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra("nebulos.title") ?: "The Legend of Zelda: Tears of the Kingdom"
        session = PadInputSession(this, "Tears of the Kingdom (recomp) uses the game's own saves.")
        val h = NebulosCoreHost.install(this, session, com.sytanex.nebulos.api.System.SWITCH,
            UiOptions(title, loadingTimeoutMs = 3_600_000L))
        hooks = h
        session.stateHandler = { message -> h.notice(message) }
        h.setLoadingText("Starting Tears of the Kingdom")
        h.setTargetFps(30)
        // Start the virtual pad.
        runCatching { RecompPad.nativeStart() }.onFailure { t -> Log.e("TotkActivity", "virtual pad: $t") }
    }

    // Release whatever the virtual pad still holds while the activity is paused.
    override fun onPause() {
        hooks?.onPause()
        runCatching { RecompPad.nativeReleaseAll() }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    private fun env(name: String, value: String) {
        // The value is overwritten if already set; a failure is logged, not thrown.
        runCatching { Os.setenv(name, value, true) }
            .onFailure { t -> Log.e("TotkActivity", "setenv $name failed: $t") }
    }

    /** Moves a save left in totk-import/save into the data root, once. */
    private fun importStandaloneSave(dataRoot: File) {
        runCatching {
            val importedSave = File(getExternalFilesDir(null), "totk-import/save")
            val marker = File(dataRoot, ".standalone-save-imported")
            // This return leaves importStandaloneSave itself, so nothing happens when there is no
            // import folder or the marker already exists.
            if (!importedSave.isDirectory || marker.exists()) return
            val save = File(dataRoot, "save")
            if (save.exists()) {
                val backup = File(dataRoot, "save.before-import")
                // The old backup is removed so the rename has a free target; only the most recent
                // previous save is kept.
                backup.deleteRecursively()
                save.renameTo(backup)
            }
            importedSave.copyRecursively(save, overwrite = true)
            // The marker is written only after the copy succeeds, so a failed copy is tried again
            // on the next launch.
            marker.writeText(System.currentTimeMillis().toString())
            // The import folder is deleted only once the marker exists.
            File(getExternalFilesDir(null), "totk-import").deleteRecursively()
            Log.i("TotkActivity", "imported the standalone app's save into $save")
        }.onFailure { t -> Log.e("TotkActivity", "save import failed: $t") }
    }

    /** Copies the bundled driver into files/drivers unless a copy of the same size is there. */
    private fun installDriver() {
        runCatching {
            // Without external storage the driver step is skipped.
            val externalFilesDir = getExternalFilesDir(null) ?: return
            val driversDir = File(externalFilesDir, "drivers")
            driversDir.mkdirs()
            val driverZip = File(driversDir, DRIVER_ZIP)
            val installedLength = driverZip.length()
            // If the asset cannot be opened as a file descriptor, its length is taken as -1, which
            // never matches, so the driver is copied again on every launch. A missing installed
            // zip reports length 0, so it is copied too.
            val assetLength = runCatching { assets.openFd(DRIVER_ASSET).use { it.length } }.getOrDefault(-1L)
            if (installedLength != assetLength) {
                // Every plain file in drivers is deleted first, so only the bundled zip remains
                // there.
                driversDir.listFiles()?.forEach { if (it.isFile) it.delete() }
                assets.open(DRIVER_ASSET).use { input ->
                    FileOutputStream(driverZip).use { output -> input.copyTo(output) }
                }
            }
        }.onFailure { t -> Log.e("TotkActivity", "driver setup failed: $t") }
    }

    private companion object {
        const val TAG = "TotkActivity"

        // Bundled Turnip driver asset.
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
        /** Name the driver is installed under in files/drivers. */
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
    }
}
