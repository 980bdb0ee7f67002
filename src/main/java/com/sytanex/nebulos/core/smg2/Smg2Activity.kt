/*
 * Hosts a native game port inside an SDL activity, starting it only after its files and
 * environment are ready. onCreate sets early environment variables, installs the host hooks and
 * starts a background prepare thread. getArguments blocks the thread that calls it on the ready
 * latch until prepare has extracted the disc image (first launch only), exported the directory
 * variables, applied optional overrides and tried to load the bundled graphics driver. The failed
 * flag is shared between prepare and the native import's progress callback. Input dispatch gives
 * the host hooks first refusal and consumes most controller and key events.
 */
package com.sytanex.nebulos.core.smg2

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.NebulosCoreHost.Hooks
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import dev.smg2.aurora.AuroraSurface
import dev.smg2.sdl.SDLActivity
import dev.smg2.sdl.SDLSurface
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipInputStream
import org.json.JSONObject
import unnamed.CommonUtils

/**
 * Runs the Super Mario Galaxy 2 native port in an [SDLActivity].
 **/
class Smg2Activity : SDLActivity() {

    /**
     * Main-thread handler; prepare runs on its own thread and posts every host UI call through
     * this.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Counted down by prepare only after the environment is fully set, which releases
     * getArguments.
     */
    private val ready = CountDownLatch(1)

    /**
     * Volatile because it is written by fail and read by the import callback, whose result is
     * !failed.
     */
    @Volatile private var failed = false
    private lateinit var session: Smg2Session
    /**
     * Stays null when the base class reports broken libraries, so the ?. calls below then do
     * nothing.
     */
    private var hooks: Hooks? = null

    override fun createSDLSurface(context: Context): SDLSurface = AuroraSurface(context)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Gamepad, d-pad and joystick motion the hooks did not take is consumed here rather than
        // passed to the base class.
        return if (event.source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD or
                InputDevice.SOURCE_JOYSTICK) != 0) true
        else super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is always consumed; only the three volume keys reach the base class, and every
        // other key is reported as handled.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) super.dispatchKeyEvent(event)
        else true
    }

    /** Waits until [prepare] has set up the game environment. */
    override fun getArguments(): Array<String> {
        // Blocks indefinitely until prepare counts down; no extra arguments are passed.
        ready.await()
        return emptyArray()
    }

    /** Loads the staged game library; a load error is thrown as [UnsatisfiedLinkError]. */
    override fun getLibraries(): Array<String> {
        val error = StagedGameLibrary.load(this, Smg2Core.INSTANCE.id, "nebula_smg2", "1", "Super Mario Galaxy 2")
        if (error != null) throw UnsatisfiedLinkError(error)
        return emptyArray()
    }

    /**
     * Resolved with the same core id and library name that getLibraries loads.
     */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, Smg2Core.INSTANCE.id, "nebula_smg2").absolutePath

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These are set before super.onCreate so they exist before the base class initializes.
        setEnv("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        setEnv("SDL_JOYSTICK_HIDAPI", "0")
        setEnv("SDL_ACCELEROMETER_AS_JOYSTICK", "0")

        SaveRoot.adopt(intent)
        super.onCreate(savedInstanceState)
        // With broken libraries, setup stops here: hooks stay null and session is never assigned.
        if (mBrokenLibraries) return

        immersive()
        session = Smg2Session(this, "Super Mario Galaxy 2 (native port) uses the game's own save file.")
        val hooks = NebulosCoreHost.install(this, session, com.sytanex.nebulos.api.System.WII,
            UiOptions(
                title = intent.getStringExtra("nebulos.title") ?: "Super Mario Galaxy 2",
                loadingTimeoutMs = 15 * 60_000L))
        this.hooks = hooks
        session.onNotice = { hooks.notice(it) }
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting Super Mario Galaxy 2")
        try {
            // A failure to start the virtual pad is only logged; startup continues.
            Smg2Pad.nativeStart()
        } catch (t: Throwable) {
            CommonUtils.logErrorThrowable("virtual pad: ", t, TAG)
        }

        // A missing extra becomes an empty path, which fails the isFile check unless the game is
        // already extracted.
        val path = intent.getStringExtra("nebulos.smg2.path").orEmpty()
        // Preparation can copy gigabytes, so it runs off the main thread.
        Thread({ prepare(hooks, path) }, "smg2-prepare").start()
    }

    // setenv that logs instead of throwing on failure.
    private fun setEnv(name: String, value: String) {
        // Overwrite is true, so later calls replace earlier values.
        runCatching { Os.setenv(name, value, true) }.exceptionOrNull()?.let {
            CommonUtils.logErrorWithCause("setenv ", name, " failed: ", it, TAG)
        }
    }

    private fun prepare(hooks: Hooks, smg2Path: String) {
        // Marks the run as failed and shows the error on the UI thread.
        fun fail(message: String) {
            failed = true
            ui.post { hooks.error("Super Mario Galaxy 2", message, true) }
        }

        try {
            val paths = Smg2Files.INSTANCE.prepareFolders(this)
            val gameDir = Smg2Files.INSTANCE.gameDir(this)
            // The marker is written only after a successful import, so an interrupted import is
            // redone on the next launch.
            if (!Smg2Files.INSTANCE.isExtracted(gameDir)) {
                val source = File(smg2Path)
                if (!source.isFile) {
                    fail("The disc image was not found: $smg2Path")
                    return
                }
                ui.post { hooks.setLoadingProgress(0f, "Checking the disc") }
                // An empty string means the image is usable; anything else is the message to show.
                val probed = Smg2Native.nativeProbe(smg2Path)
                if (probed.isNotEmpty()) {
                    fail(probed)
                    return
                }
                // Clears any partial output from an earlier attempt before checking space.
                gameDir.deleteRecursively()
                gameDir.parentFile?.mkdirs()
                // If there is no parent directory, Long.MAX_VALUE makes the space check pass.
                val free = gameDir.parentFile?.usableSpace ?: Long.MAX_VALUE
                // The threshold is 3 GiB; with 2 GiB free, the message reports 2048 MB.
                if (free < 3L * 1024 * 1024 * 1024) {
                    fail("Not enough free space to read the disc (about 3 GB are needed, ${free / (1024 * 1024)} MB are free).")
                    return
                }
                val extractStarted = SystemClock.elapsedRealtime()
                var lastTicked = -1L
                val extracted = Smg2Native.nativeImport(smg2Path, gameDir.absolutePath,
                    { pct, _ ->
                        val elapsed = (SystemClock.elapsedRealtime() - extractStarted) / 1000
                        // Posts at most once per whole elapsed second; lastTicked starts at -1, so
                        // the first call always posts.
                        if (elapsed != lastTicked) {
                            lastTicked = elapsed
                            ui.post {
                                // Progress is capped at 0.99 so the bar is not full before import
                                // ends; pct 0.5 shows "50%".
                                hooks.setLoadingProgress(pct.coerceIn(0f, 0.99f),
                                    "First launch: reading the disc (one time only), ${(pct * 100f).toInt()}%")
                            }
                        }
                        // The native import continues while this returns true, so a recorded
                        // failure stops it.
                        !failed
                    })
                if (extracted.isNotEmpty()) {
                    // Removes the partial extraction so isExtracted stays false.
                    gameDir.deleteRecursively()
                    fail("Reading the disc failed: $extracted")
                    return
                }
                Smg2Files.INSTANCE.markExtracted(gameDir)
                Log.i(TAG, "disc extracted in ${(SystemClock.elapsedRealtime() - extractStarted) / 1000}s")
            }
            setEnv("PETARI_GAME_DIR", gameDir.absolutePath)
            setEnv("ASTRAL_SUPPORT_DIR", paths.support.absolutePath)
            setEnv("PETARI_CACHE_DIR", paths.cache.absolutePath)
            try {
                (File(getExternalFilesDir(null), "runtime-env-smg2.txt").takeIf { it.isFile })?.let { f ->
                    for (line in f.readLines()) {
                        val eq = line.indexOf('=')
                        if (eq <= 0 || line.trim().startsWith("#")) continue
                        setEnv(line.substring(0, eq).trim(), line.substring(eq + 1).trim())
                    }
                }
            } catch (_: Throwable) {
            }
            // Reads the support directory back from the environment so that an override from the
            // file takes effect.
            Smg2Files.INSTANCE.applySettings(File(Os.getenv("ASTRAL_SUPPORT_DIR") ?: paths.support.absolutePath))

            // PETARI_TURNIP=0 skips loading the Turnip driver.
            if (Os.getenv("PETARI_TURNIP") != "0" && loadTurnip()) {
                // Existing values are kept; only unset variables get the driver-specific defaults.
                setEnv("PETARI_ANDROID_SKIP_SPECIALIZED", Os.getenv("PETARI_ANDROID_SKIP_SPECIALIZED") ?: "0")
                setEnv("PETARI_UBERSHADER", Os.getenv("PETARI_UBERSHADER") ?: "0")
            } else {
                // Without the loaded driver, the ubershader default becomes "all" unless it is
                // already set.
                setEnv("PETARI_UBERSHADER", Os.getenv("PETARI_UBERSHADER") ?: "all")
            }
            ui.post { hooks.setLoadingText("Starting Super Mario Galaxy 2") }
            // Reached only on success; every failure path returns or throws before this.
            ready.countDown()
            ui.post { hooks.onGameReadyAfterPicture(1_500L) }
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed", t)
            fail("Could not prepare the game: ${t.message ?: t}")
        }
    }

    /**
     * Unpacks the driver asset into a fresh directory, reads libraryName from meta.json and
     * installs the shim as libvulkan.so. It then passes each directory with a trailing slash to
     * the native loader. An empty error means success; any exception yields false.
     */
    private fun loadTurnip(): Boolean = runCatching {
        // Deleted first so no files from an earlier run remain.
        val driverDir = File(filesDir, "smg2-driver").also { it.deleteRecursively(); it.mkdirs() }
        ZipInputStream(assets.open(DRIVER_ASSET)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val name = entry.name
                // Only top-level file entries are written; nested and ".." names are skipped.
                if (!entry.isDirectory && !name.contains('/') && !name.contains("..")) {
                    File(driverDir, name).outputStream().use { out -> zip.copyTo(out) }
                }
                entry = zip.nextEntry
            }
        }
        val metaText = File(driverDir, "meta.json").readText()
        val libraryName = JSONObject(metaText).getString("libraryName")
        val hook = applicationInfo.nativeLibraryDir
        val shimDir = File(filesDir, "smg2-vkshim").also { it.mkdirs() }
        // Overwritten on every load from the app's native library directory.
        File(hook, "libsmg2_vkshim.so").copyTo(File(shimDir, "libvulkan.so"), overwrite = true)
        val tmp = File(filesDir, "smg2-driver-tmp").also { it.mkdirs() }
        val error = Smg2Native.nativeLoadDriver(
            driverDir.path + "/", libraryName, "$hook/", tmp.path + "/", shimDir.path + "/")
        Log.i(TAG, if (error.isEmpty()) "turnip: $libraryName loaded" else "turnip: $error")
        error.isEmpty()
    }.getOrElse { t ->
        CommonUtils.logErrorThrowable("turnip: ", t, TAG)
        false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on regaining focus because the system bars can come back while focus is
        // elsewhere.
        if (hasFocus) immersive()
    }

    private fun immersive() {
        val window = window
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        // A swipe shows the bars only briefly before they hide again.
        insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onPause() {
        hooks?.onPause()
        // Releases every virtual pad input so nothing stays held while paused; errors are ignored.
        runCatching { Smg2Pad.nativeReleaseAll() }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the process after base teardown, so no native state from this run remains for a
        // later launch.
        Process.killProcess(Process.myPid())
    }

    private companion object {
        const val TAG = "Smg2Activity"

        /**
         * Asset that loadTurnip unpacks.
         */
        const val DRIVER_ASSET = "eden_turnip_driver.zip"
    }
}
