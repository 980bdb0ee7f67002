/*
 * Prepares the game files and the process environment, then hands control to the SDL engine.
 * onCreate sets SDL and engine variables, including the extracted Vulkan driver path and optional
 * overrides from a file, before super.onCreate, and only then installs the host hooks and the pad
 * session. main prepares the dump, reports progress to the hooks through runOnUiThread, exports
 * the data and log paths, and calls super.main only on success; on failure it reports the error
 * and blocks forever. Key and motion events go to the host first, and leftover controller input is
 * consumed here.
 */
package com.sytanex.nebulos.core.mpr

import android.os.Build
import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsetsController
import android.view.WindowManager
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.Pad
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sytanex.recompsdl.RecompPad
import com.sytanex.recompsdl.SDLActivity
import unnamed.CommonUtils
import unnamed.GameDumpLoader
import unnamed.RecompSaveData
import unnamed.PadCodeMapper
import unnamed.PadInputSession
import unnamed.PrepareException
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Runs the Metroid Prime Remastered native port inside the Nebulos shell.
 *
 * The game files are prepared from the picked dump before the engine's
 * main runs; the engine itself is driven by SDLActivity.
 */
class MprActivity : SDLActivity() {
    /**
     * Lateinit, assigned in onCreate only after the broken-libraries check, so it stays
     * uninitialised when the native libraries failed.
     */
    private lateinit var session: PadInputSession
    /**
     * Null until NebulosCoreHost.install returns in onCreate, so every use goes through ?. and is
     * a no-op before setup or after broken libraries.
     */
    private var hooks: NebulosCoreHost.Hooks? = null

    override fun getLibraries(): Array<String> =
        arrayOf("shaderc_shared", "mpr_main")

    // Face buttons by physical position; everything else uses the default index.
    private fun byPosition(pad: Pad): Int? = when (pad) {
        // A, B, X and Y map to 0 to 3; every other pad goes to PadCodeMapper, which may return
        // null. PadInputSession receives this as its pad mapping.
        Pad.A -> 0
        Pad.B -> 1
        Pad.X -> 2
        Pad.Y -> 3
        else -> PadCodeMapper.map(pad)
    }

    override fun main() {
        // Read once so the UI-thread lambdas below all use the same value.
        val hooks = this.hooks
        try {
            // A missing path extra becomes an empty string. The version lambda accepts only
            // "1.0.0" after trimming, so " 1.0.0\n" passes and any other version yields null.
            val (dataRoot, game) = GameDumpLoader.prepareGame(
                this,
                "mpr",
                "010012101468C000",
                intent.getStringExtra("nebulos.mpr.path") ?: "",
                { version: String -> if (version.trim() == "1.0.0") "" else null },
                "Metroid Prime Remastered",
                MprXciDump.INSTANCE,
                { progress: Float, text: String ->
                    runOnUiThread {
                        // A NaN progress means a text-only update, so the bar is left untouched;
                        // any other value updates both the progress and the text.
                        if (progress.isNaN()) {
                            hooks?.setLoadingText(text)
                        } else {
                            hooks?.setLoadingProgress(progress, text)
                        }
                    }
                },
            )
            // The data link and the variables below must be in place before super.main starts the
            // engine, which reads them at startup.
            RecompSaveData.linkSaveDirDefault(this, "mpr", dataRoot, null, 24)
            val logDir = File(getExternalFilesDir(null), "mpr-log")
            logDir.mkdirs()
            env("LARECOMP_LOG_DIR", logDir.absolutePath)
            env("LARECOMP_DATA_ROOT", dataRoot.absolutePath)
            Log.i(TAG, "game $game, data root $dataRoot")
        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: ${e.message}")
            runOnUiThread {
                hooks?.error(e.title, e.message ?: "Could not prepare the game files.", true)
            }
            // The engine must not start without its files; park this thread.
            Thread.sleep(Long.MAX_VALUE)
        } catch (e: Throwable) {
            Log.e(TAG, "prepare crashed", e)
            runOnUiThread {
                hooks?.error("Metroid Prime Remastered", "Could not prepare the game files: $e", true)
            }
            Thread.sleep(Long.MAX_VALUE)
        }
        // Posted just before super.main, so the host switches to its starting state as the engine
        // launches.
        runOnUiThread {
            hooks?.setLoadingText("Starting Metroid Prime Remastered")
            hooks?.onGameReadyAfterPicture(500L)
        }
        super.main()
    }

    /**
     * Every env call comes before super.onCreate, so the values are already in the process
     * environment when SDLActivity's setup runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("LARECOMP_NATIVE_LIB_DIR", applicationInfo.nativeLibraryDir)
        // Bundled Turnip Vulkan driver from assets; empty when it could not be installed.
        val driverLib = installDriver()
        // Set to an empty string when installDriver returned null.
        env("LARECOMP_VK_DRIVER", driverLib?.absolutePath ?: "")
        try {
            // Optional KEY=VALUE overrides, one per line.
            val cfg = java.io.File(getExternalFilesDir(null), "runtime-env-mpr.txt")
            if (cfg.isFile) {
                cfg.readLines().forEach { line ->
                    val kv = line.split("=", limit = 2)
                    if (kv.size == 2 && kv[0].isNotBlank()) env(kv[0].trim(), kv[1].trim())
                }
            }
        } catch (_: Throwable) {}
        // Runs before super.onCreate so the intent's save location is adopted before the engine is
        // set up.
        SaveRoot.adopt(intent)
        super.onCreate(savedInstanceState)
        // With broken libraries, host setup is skipped entirely: hooks stays null and session is
        // never assigned.
        if (mBrokenLibraries) return

        immersive()
        session = PadInputSession(
            this,
            "Metroid Prime Remastered (native port) uses the game's own saves.",
            ::byPosition,
        )
        val h = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.SWITCH,
            UiOptions(
                intent.getStringExtra("nebulos.title") ?: "Metroid Prime Remastered",
                loadingTimeoutMs = 3_600_000L,
            ),
        )
        hooks = h
        // Session state messages are shown as host notices.
        session.stateHandler = { text: String -> h.notice(text) }
        h.setLoadingText("Starting Metroid Prime Remastered")
        h.setTargetFps(60)
        // A failure to start the virtual pad is only logged; the game still runs.
        try { RecompPad.nativeStart() } catch (t: Throwable) {
            CommonUtils.logErrorThrowable("virtual pad: ", t, TAG)
        }
    }

    /**
     * The host sees each key first. Back is always consumed, so it never closes the activity
     * through the default path. Only the volume keys reach super, for system volume, and every
     * other key is consumed here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val h = hooks
        // Let the host's input layer handle the key first.
        if (h?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) return super.dispatchKeyEvent(event)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Joystick, gamepad and D-pad motion that the host did not take is consumed; other sources
        // fall through to super.
        if ((event.source and (android.view.InputDevice.SOURCE_JOYSTICK or
                android.view.InputDevice.SOURCE_GAMEPAD or
                android.view.InputDevice.SOURCE_DPAD)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again whenever focus returns, since the system bars can
        // reappear while focus is away.
        if (hasFocus) immersive()
    }

    /**
     * All virtual pad inputs are released on pause, so no button stays held across the pause.
     */
    override fun onPause() { hooks?.onPause(); try { RecompPad.nativeReleaseAll() } catch (_: Throwable) {}; super.onPause() }

    override fun onDestroy() { hooks?.onDestroy(); super.onDestroy() }

    private companion object {
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
        const val DRIVER_LIB = "libvulkan_freedreno.so"
        const val TAG = "MprActivity"
    }

    // ---- driver (LARECOMP_VK_DRIVER) install -----

    private fun installDriver(): java.io.File? = try {
        // Extraction is keyed to the app's lastUpdateTime, which is stored in .source. The library
        // is extracted again when it is missing, when the marker is missing, or when the marker
        // differs, for example after an app update.
        val dir = java.io.File(filesDir, "mpr-driver").apply { mkdirs() }
        val out = java.io.File(dir, DRIVER_LIB)
        val updated = packageManager.getPackageInfo(packageName, 0).lastUpdateTime
        val src = java.io.File(dir, ".source")
        if (!out.isFile || !src.isFile || src.readText() != updated.toString()) {
            ZipInputStream(assets.open(DRIVER_ASSET)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Only the entry named exactly DRIVER_LIB is written; copyTo reads just the
                    // current entry's bytes from the zip stream.
                    if (entry.name == DRIVER_LIB) out.outputStream().use {
                        zip.copyTo(it, 8192)
                    }
                }
            }
            src.writeText(updated.toString())   // only after FULL extraction
        }
        // Returns null when the archive had no such entry, and on any thrown error.
        if (out.isFile) out else null
    } catch (t: Throwable) {
        CommonUtils.logErrorThrowable("driver setup failed: ", t, TAG)
        null
    }

    private fun env(key: String, value: String) {
        // Overwrites any existing value; a failure is logged and never thrown.
        runCatching { Os.setenv(key, value, true) }.onFailure {
            CommonUtils.logErrorWithCause("setenv ", key, " failed: ", it, TAG)
        }
    }

    @Suppress("DEPRECATION")
    private fun immersive() {
        val lp = window.attributes
        // Lets content draw into display cutout areas.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = lp
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // System-bar inset types to hide; 8 is the IME type.
        val types = 0x207
        val ime = 8
        // The compat controller picks the API 35 or the older implementation itself.
        val flags = WindowInsetsControllerCompat(window, window.decorView)
        flags.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        flags.hide(types and ime.inv())
    }
}
