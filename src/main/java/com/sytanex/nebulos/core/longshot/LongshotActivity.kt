package com.sytanex.nebulos.core.longshot

import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import dev.longshot.sdl.SDLActivity
import java.io.File

/**
 * LongshotActivity — runs Ocarina of Time through the Longshot port on SDL, with
 * NebulosCoreHost on top of it.
 */
class LongshotActivity : SDLActivity() {

    /** The staged main game library that SDL loads. */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, LongshotCore.INSTANCE.id, "ls_main").absolutePath

    /**
     * Stages the main game library first; when that fails, the thrown message says why
     * instead of an opaque UnsatisfiedLinkError.
     */
    override fun getLibraries(): Array<String> {
        val missing = StagedGameLibrary.load(
            this, LongshotCore.INSTANCE.id,
            "ls_main", "1", "Ocarina of Time",
        )
        // A non-null result is the reason the library could not be staged; throwing it stops
        // start-up before the other libraries load.
        if (missing != null) throw UnsatisfiedLinkError(missing)
        return arrayOf("SDL3ls", "ls_glue")
    }

    /** Hands the game folder, log file and driver to LongshotNative.prepare() and
     *  returns the game's command line. */
    override fun getArguments(): Array<String> {
        // No game folder: the error screen is up and the game must never start.
        val gameDir = gameDir
        // Blocks this thread for good, so the `!!` below is only ever reached with a game folder
        // set.
        if (gameDir == null) Thread.sleep(Long.MAX_VALUE)
        val driverDir = driverDir()
        val primed = LongshotNative.prepare(
            gameDir!!.path,
            File(userDir, "run.log").path,
            applicationInfo.nativeLibraryDir + "/",
            driverDir.path + "/",
            DRIVER,
        )
        // A failed prepare is only logged; the game is started with the same arguments anyway.
        if (!primed) Log.e(TAG, "the game folder or the graphics driver did not load")
        return arrayOf("image.bin", "--romfs", "romfs", "--user", userDir!!.path)
    }

    // ---- game data --------------------------------------------------------------

    /** The core's user folder (options and saves) and the game folder; the game folder
     *  stays null when the game files are missing. Null until [onCreate] runs. */
    private var userDir: File? = null
    private var gameDir: File? = null

    /**
     * The folder `oot-switch2/` that holds the game files.
     *
     * When the given path lies on a card under /storage/<id>/ and that card root is
     * writable, it sits in `Nebulos-gamedata/` there. Otherwise `longshot-gamedata/`
     * under the app's own storage is used.
     */
    private fun dataDir(nativePath: String): File {
        // Only the first segment after /storage/ is kept, e.g. "/storage/ABCD-1234/Games/x" gives
        // "/storage/ABCD-1234"; a card that is missing or not writable gives null.
        val card = Regex("""^(/storage/[^/]+)/""").find(nativePath)
            ?.groupValues?.get(1)
            ?.let(::File)
            ?.takeIf { it.isDirectory && it.canWrite() }
        val root = card?.let { File(it, "Nebulos-gamedata") }
            ?: File(getExternalFilesDir(null) ?: filesDir, "longshot-gamedata")
        return File(root, "oot-switch2")
    }

    /**
     * Copies the bundled Turnip Vulkan driver into the app's private storage.
     *
     * It is copied again whenever the app's lastUpdateTime differs from the one
     * recorded in the `installed` stamp.
     */
    private fun driverDir(): File {
        val dir = File(filesDir, "ls_turnip")
        dir.mkdirs()
        val dll = File(dir, DRIVER)
        val stamp = File(dir, "installed")
        // lastUpdateTime changes with every install or update, so a new package copies the driver
        // again even when the asset is the same.
        val revision = packageManager.getPackageInfo(packageName, 0).lastUpdateTime.toString()
        // The stamp is written only after the copy finishes, so an interrupted copy leaves no
        // matching stamp and is redone on the next start.
        if (dll.isFile && stamp.isFile && stamp.readText() == revision) return dir
        assets.open("ls_turnip/$DRIVER").use { input ->
            dll.outputStream().use { input.copyTo(it) }
        }
        stamp.writeText(revision)
        return dir
    }

    /**
     * The game's own option file, written with these defaults the first time only;
     * an existing file is left alone.
     */
    private fun writeDefaultOptions() {
        val file = File(userDir, "longshot_options.ini")
        // An existing file is kept, so options changed after the first run survive.
        if (file.exists()) return
        file.writeText(listOf(
            "quality_preset=1", "ultrawide=1", "output_res=1280x960", "handheld_profile=0",
            "dlss=0", "resolution=6", "fullscreen=1", "vsync=0", "upscaling=0",
            "shadow_resolution=0", "frame_rate_cap=0", "fps_counter=1", "discord_status=0",
        ).joinToString("\n", postfix = "\n"))
    }

    /** Sets an environment variable for the native side; a failure is only logged. */
    private fun env(name: String, value: String) {
        // Overwrite is on, so env.txt lines, set after the built-in values, replace any of them
        // with the same name.
        runCatching { Os.setenv(name, value, true) }
            .exceptionOrNull()
            ?.let { Log.w(TAG, "setenv $name failed: $it") }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        // Back is always consumed; only the three volume keys reach super, so any other key the
        // hooks did not take is dropped.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) return true
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Controller motion that the hooks did not take is not passed on.
        if (hooks?.dispatchMotion(event) == true) return true
        if ((event.source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD or
                InputDevice.SOURCE_JOYSTICK)) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: LongshotSession

    /** Full screen: drawn under the display cutout, with the system bars hidden. */
    private fun immersive() {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The compat controller picks the API 35 or the older implementation itself, and hides
        // inset type 8 (the keyboard) through its own keyboard controller.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        val types = 0x207
        controller.hide(types)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra gives an empty path, which matches no card, so app storage is used.
        val dataPath = intent.getStringExtra("nebulos.longshot.path").orEmpty()
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("HOS_CRASH_WATCH", "0")
        env("HOS_DISCORD", "0")
        env("LONGSHOT_TRIM_TEX_KB", "64")
        env("RX_VK_CAP_SPARE_MB", "32")
        env("RX_VK_TARGET_POOL_MB", "128")

        env("LONGSHOT_CACHE_DIR",
            File(getExternalFilesDir(null) ?: filesDir, "longshot-cache")
                .apply { mkdirs() }.path)

        SaveRoot.adopt(intent)
        userDir = SaveRoot.coreSubDir(this, "longshot", "user")
            .apply { mkdirs() }

        val gameFolder = dataDir(dataPath)
        // Both image.bin and the romfs folder must exist; either one missing shows the notice
        // instead.
        val notice = if (File(gameFolder, "image.bin").isFile && File(gameFolder, "romfs").isDirectory) {
            null
        } else {
            "The game's files are not on the card yet:\n${gameFolder.path}\n(they are prepared on the Mac)."
        }
        if (notice == null) {
            // gameDir is set only here, when the files are present; getArguments depends on this.
            gameDir = gameFolder
            File(gameFolder, "cache").mkdirs()
            File(getExternalFilesDir(null) ?: filesDir, "longshot-small/mods")
                .takeIf { it.isDirectory }?.let { env("HOS_MODS", it.path) }
            writeDefaultOptions()
            // Extra NAME=VALUE environment lines; lines starting with # are skipped.
            File(gameFolder, "env.txt").takeIf { it.isFile }?.readLines()?.forEach {
                val at = it.indexOf('=')
                // "at > 0" skips lines with no '=' and lines starting with '='; "FOO = bar" sets
                // FOO to "bar", and "#FOO=1" is skipped.
                if (at > 0 && !it.startsWith("#")) env(it.substring(0, at).trim(), it.substring(at + 1).trim())
            }
        }

        // Must follow the set-up above: getLibraries and getArguments run once SDL starts and rely
        // on userDir and gameDir being set.
        super.onCreate(savedInstanceState)
        immersive()

        session = LongshotSession(
            this,
            "Ocarina of Time (Longshot) uses the game's own saves.",
        )
        val chosenTitle = intent.getStringExtra("nebulos.title")
        val hooks = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.SWITCH2,
            UiOptions(chosenTitle ?: "Ocarina of Time", false, 600_000L)
        )
        this.hooks = hooks
        session.setOnNotice { hooks.notice(it) }
        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting Ocarina of Time")
        if (notice != null) {
            hooks.error("Ocarina of Time", notice, true)
            // With the error shown, the virtual pad is never started and the game thread stays
            // asleep.
            return
        }
        // The pad starts 3 s after onCreate; if it fails, this is logged and the game is still
        // reported ready.
        window.decorView.postDelayed({
            try {
                LongshotPad.nativeStart()
            } catch (t: Throwable) {
                Log.e(TAG, "virtual pad: $t")
            }
            hooks.onGameReadyAfterPicture(1500L)
        }, 3000L)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can come back with the system bars shown, so full screen is set again.
        if (hasFocus) immersive()
    }

    override fun onPause() {
        hooks?.onPause()
        // Release everything the virtual pad still holds when leaving.
        try { LongshotPad.nativeReleaseAll() } catch (_: Throwable) {}
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // The process ends together with the activity.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    // SDL's orientation requests are ignored.
    override fun setOrientationBis(w: Int, h: Int, resizable: Boolean, hint: String) = Unit

    private companion object {
        const val TAG = "LongshotActivity"
        const val DRIVER = "libvulkan_freedreno.so"
    }
}
