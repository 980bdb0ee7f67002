/*
 * Launches the Super Mario 3D World native port inside the NebulOS host. onCreate stages the
 * bundled Turnip driver, writes SDL and runtime settings to the process environment, applies any
 * overrides from runtime-env-sm3dw.txt, and only then calls super.onCreate. After that it installs
 * the host hooks around a PadInputSession and starts the virtual pad. main prepares the game dump
 * and save links, publishes LARECOMP_DATA_ROOT, and then hands control to super.main. The hooks
 * field set in onCreate is read by main, by the input dispatchers and by the lifecycle methods.
 */
package com.sytanex.nebulos.core.sm3dw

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
import unnamed.CommonUtils
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadInputSession
import unnamed.PrepareException
import java.io.File
import java.util.regex.Pattern

class Sm3dwActivity : ValmeLinActivity() {

    private var session: PadInputSession? = null

    private var hooks: NebulosCoreHost.Hooks? = null

    /**
     * Sets the aspect setting in valmelin.ini to original, but only once: the .aspect-original
     * flag file makes later calls return early, so edits made afterwards are kept. Any exception
     * is swallowed; the flag is then not written, and the next launch tries again.
     */
    private fun aspectOriginalOnce(appDir: File) {
        runCatching {
            val flag = File(appDir, ".aspect-original")
            if (flag.exists()) return
            val ini = File(appDir, "valmelin.ini")
            if (ini.isFile) {
                val text = ini.readText()
                // (?m) lets ^ match at each line start, and replaceAll rewrites every aspect line.
                // For example, "scale = 2\naspect = 16:9" becomes "scale = 2\naspect = original".
                // If there is no aspect line, one is put at the top.
                val rx = Pattern.compile("(?m)^aspect\\s*=")
                val next = if (rx.matcher(text).find()) {
                    Pattern.compile("(?m)^aspect\\s*=.*$")
                        .matcher(text).replaceAll("aspect = original")
                } else {
                    "aspect = original\n$text"
                }
                ini.writeText(next)
            } else {
                appDir.mkdirs()
                ini.writeText("aspect = original\n")
            }
            flag.writeText("1")
        }
    }

    /**
     * The native library list comes from RuntimeLib for the "sm3dw" game id.
     */
    override fun getLibraries(): Array<String> = RuntimeLib.forGame("sm3dw")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stage the bundled Turnip driver before the runtime starts.
        installDriver()

        // This Activity is the entry: no launcher, native init.
        env("LARECOMP_NO_LAUNCHER", "1")
        env("LARECOMP_NATIVE", "1")
        // Only the virtual pad (0x5243/0x0001) is exposed as a game controller.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        // Keep SDL's HIDAPI joystick driver off.
        env("SDL_JOYSTICK_HIDAPI", "0")
        // Don't expose the accelerometer as a joystick.
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")

        // If runtime-env-sm3dw.txt exists in the external files dir, apply
        // its KEY=VALUE lines to the process environment.
        runCatching {
            val envFile = File(
                getExternalFilesDir(null),
                "runtime-env-sm3dw.txt"
            ).takeIf { it.isFile } ?: return@runCatching
            for (l in envFile.readLines()) {
                // Each line is split at its first '=', and both sides are trimmed, so "FOO = a=b"
                // sets FOO to "a=b". Lines with no '=', or with '=' as their first character, are
                // skipped. Read or parse failures are ignored.
                val i = l.indexOf('=')
                if (i > 0) {
                    val k = l.substring(0, i).trim()
                    val v = l.substring(i + 1).trim()
                    if (k.isNotBlank()) env(k, v)
                } else Unit
            }
        }.onFailure { }

        super.onCreate(savedInstanceState)

        val s = PadInputSession(
            this,
            "Super Mario 3D World (native port) uses the game's own saves.",
        )

        this@Sm3dwActivity.session = s

        // The loading timeout of 3600000 ms is one hour.
        val hooks = NebulosCoreHost.install(
            this,
            s,
            com.sytanex.nebulos.api.System.SWITCH,
            UiOptions(
                intent.getStringExtra("nebulos.title")
                    ?: "Super Mario 3D World + Bowser's Fury",
                loadingTimeoutMs = 3600000L
            )
        )
        this@Sm3dwActivity.hooks = hooks
        // Text from the pad session is routed to the host's notice surface through the non-null
        // local hooks.
        s.stateHandler = { text: String -> hooks.notice(text) }
        hooks.setLoadingText("Starting Super Mario 3D World")
        hooks.setTargetFps(60)

        // NEBULOS_FORCE_READY=<ms> is a diagnostic that declares the game
        // ready after the given delay.
        runCatching {
            // This runs after the env file has been applied, so that file can set
            // NEBULOS_FORCE_READY. A value that is not numeric makes toLongOrNull return null, and
            // nothing is scheduled.
            Os.getenv("NEBULOS_FORCE_READY")?.toLongOrNull()?.let { ms ->
                Handler(Looper.getMainLooper()).postDelayed({
                    this@Sm3dwActivity.hooks?.onGameReady()
                }, ms)
            }
        }
        // Start the virtual pad bridge.
        runCatching { RecompPad.nativeStart() }
            .onFailure { CommonUtils.logErrorThrowable("virtual pad: ", it, TAG) }
    }

    /** Copy the bundled Turnip driver zip into drivers/ unless a copy of the same size is there. */
    private fun installDriver() {
        runCatching {
            // Returns from installDriver when there is no external files dir. The staged copy
            // counts as current only if its length equals the asset's length. If openFd fails,
            // assetLen is -1, which never matches, so the zip is copied again on every launch.
            val dir = getExternalFilesDir(null) ?: return
            val drivers = File(dir, "drivers").apply { mkdirs() }
            val out = File(drivers, DRIVER_ZIP)
            val assetLen = runCatching { assets.openFd(DRIVER_ASSET).use { it.length } }
                .getOrDefault(-1L)
            if (out.length() == assetLen) return@runCatching  // already staged
            // Every plain file in drivers/ is removed before the copy, so only DRIVER_ZIP remains.
            // Subdirectories are left alone.
            drivers.listFiles()?.forEach { if (it.isFile) it.delete() }
            assets.open(DRIVER_ASSET).use { i -> out.outputStream().use { o -> i.copyTo(o) } }
        }.onFailure { CommonUtils.logErrorThrowable("driver setup failed: ", it, TAG) }
    }

    private fun env(key: String, value: String) {
        runCatching { Os.setenv(key, value, true) }
            .onFailure { CommonUtils.logErrorWithCause("setenv ", key, " failed: ", it, TAG) }
    }

    /**
     * hooks is read once into a local, and every use of it is posted with runOnUiThread. On any
     * failure the thread sleeps forever, so super.main never starts.
     */
    override fun main() {
        val hooks = hooks
        // Prepare the game data and publish its root (LARECOMP_DATA_ROOT)
        // before SDL_main (super.main()) runs.
        try {
            val (dataDir, gameName) = GameDumpLoader.prepareGame(
                this,
                "sm3dw",
                "010028600EBDA000",
                intent.getStringExtra("nebulos.sm3dw.path").orEmpty(),
                { version: String -> if (version.trim() == "1.1.0") "" else null },
                "Super Mario 3D World + Bowser's Fury",
                Sm3dwXciDump.INSTANCE,
                { progress: Float, status: String ->
                    runOnUiThread {
                        // A NaN progress means the update has only a status, so it sets the
                        // loading text. Any other value updates the progress bar.
                        if (progress.isNaN()) hooks?.setLoadingText(status)
                        else hooks?.setLoadingProgress(progress, status)
                    }
                },
            )
            RecompSaveData.resetOverlayFlags(this, dataDir)
            // One-time: switch the INI's aspect to original.
            aspectOriginalOnce(dataDir)
            RecompSaveData.linkSaveDirDefault(
                this, "sm3dw", dataDir, null, 24
            )
            // The data root is published only after every preparation step above succeeded. A
            // throw from any of them lands in one of the catch branches below.
            env("LARECOMP_DATA_ROOT", dataDir.absolutePath)
            Log.i(
                TAG,
                "game $gameName, data root $dataDir"
            )
        } catch (gd: PrepareException) {
            Log.e(TAG, "prepare failed: ${gd.message}")
            runOnUiThread {
                hooks?.error(
                    gd.title,
                    gd.message ?: "Could not prepare the game files.",
                    true
                )
            }
            // Park this thread; the error stays on screen.
            Thread.sleep(Long.MAX_VALUE)
        } catch (t: Throwable) {
            // This catches anything that is not a PrepareException and shows a generic title, with
            // the throwable's toString as the message.
            Log.e(TAG, "prepare crashed", t)
            runOnUiThread {
                hooks?.error(
                    "Super Mario 3D World + Bowser's Fury",
                    "Could not prepare the game files: $t",
                    true
                )
            }
            Thread.sleep(Long.MAX_VALUE)
        }
        // This is posted to the UI thread while this thread goes straight on into super.main.
        runOnUiThread {
            hooks?.setLoadingText("Starting Super Mario 3D World")
            hooks?.onGameReadyAfterPicture(1500L)
        }
        super.main()
    }

    /**
     * A motion event is consumed if the hooks take it, or if its source shares any bit with
     * gamepad, d-pad or joystick. Only events from other sources reach the base class.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        hooks?.dispatchMotion(event) == true || (event.source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD or InputDevice.SOURCE_JOYSTICK)) != 0 || super.dispatchGenericMotionEvent(
            event
        )

    /**
     * && binds tighter than ||, so back and every key other than the volume keys are consumed
     * here. For example, VOLUME_UP that the hooks decline makes the first three terms false and
     * reaches super.dispatchKeyEvent.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        hooks?.dispatchKey(event) == true || event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && event.keyCode != KeyEvent.KEYCODE_VOLUME_MUTE || super.dispatchKeyEvent(
            event
        )

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        // The host is told about the pause before the pad inputs are released, and a failed
        // release is ignored.
        hooks?.onPause()
        runCatching { RecompPad.nativeReleaseAll() } // drop virtual pad input when paused
        super.onPause()
    }

    private companion object {
        const val TAG = "Sm3dwActivity"
        /**
         * DRIVER_ZIP is the file name written under drivers/. DRIVER_ASSET is the name it is read
         * from in assets.
         */
        const val DRIVER_ZIP = "Turnip_v26.2.0-R8_nebulos.zip"
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
    }
}
