/*
 * Sets up and runs one native game inside an SDL activity. onCreate writes SDL hints and game
 * paths into the process environment, installs the Nebulos host, then starts a worker thread that
 * prepares the game files. The SDL main thread waits in getArguments on a one-shot latch that the
 * worker releases only after OthermFiles.prepare returns. Progress and errors travel back to the
 * main thread through a Handler on the main looper. Key and motion events go to the host hooks
 * first, and most of what they leave is consumed here. Static companion methods reach the live
 * activity through a volatile instance reference.
 */
package com.sytanex.nebulos.core.otherm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.crash.NebulosCrashGuard
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import com.sytanex.recompsdl.SDLActivity
import com.sytanex.recompsdl.SDLSurface
import java.io.File
import java.util.concurrent.CountDownLatch
import unnamed.PrepareException

/**
 * SDLActivity for Metroid: Other M. It prepares the game files and folders,
 * exports them to the native game through environment variables and hands
 * input and lifecycle events to the Nebulos host.
 */
class OthermActivity : SDLActivity() {
    /**
     * The prepare worker posts its progress, ready and error calls to the host hooks through this
     * main-thread handler.
     */
    private val ui: Handler = Handler(Looper.getMainLooper())
    /**
     * One-shot gate with count 1. Only prepare releases it, and getArguments waits on it.
     */
    private val ready: CountDownLatch = CountDownLatch(1)
    /**
     * Stays null until NebulosCoreHost.install runs in onCreate, so input dispatched earlier, or
     * after a library failure, skips the hooks.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    /**
     * Assigned only after the broken-library check in onCreate, which is why the lifecycle methods
     * test isInitialized.
     */
    private lateinit var session: OthermSession

    override fun loadLibraries() {
        // "nod" is loaded by name first, then the game library by the absolute path that
        // OthermBuild resolves for this context.
        System.loadLibrary("nod")
        System.load(OthermBuild.INSTANCE.gameLibrary(this).absolutePath)
    }

    override fun getLibraries(): Array<String> = arrayOf("nod", "otherm_main")

    override fun getMainSharedObject(): String =
        OthermBuild.INSTANCE.gameLibrary(this).absolutePath

    // Blocks the SDL main thread until the game files are prepared.
    override fun getArguments(): Array<String> {
        // If prepare fails, the latch is never released, so the SDL thread stays here while the
        // host shows the error.
        ready.await()
        return emptyArray()
    }

    override fun createSDLSurface(context: Context): SDLSurface = OthermSurface(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The environment is written before super.onCreate runs. This hint leaves only the listed
        // vendor/product pair visible to SDL's game controller layer.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        SaveRoot.adopt(intent)
        // Published for the static callbacks in the companion object.
        instance = this

        // setUp runs before super.onCreate so its environment variables exist before SDL starts.
        // runCatching holds any failure until the host is installed and can display it.
        val setup = runCatching { setUp() }

        super.onCreate(savedInstanceState)
        // On library failure the method returns before the host and session exist, leaving hooks
        // null.
        if (mBrokenLibraries) return
        immersive()

        session = OthermSession(this)
        val live = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.WII,
            UiOptions(
                title = intent.getStringExtra("nebulos.title") ?: "Metroid: Other M",
                loadingTimeoutMs = 3_600_000L
            )
        )
        this.hooks = live
        session.setOnNotice { message -> live.notice(message) }
        live.setTargetFps(60)
        live.setLoadingText("Starting Metroid: Other M")

        try {
            // A failure to start the virtual pad is logged and does not stop the launch.
            RecompPad.nativeStart()
        } catch (t: Throwable) {
            Log.w(TAG, "virtual pad: $t")
        }

        setup.onSuccess { states ->
            session.setStates(states)
            // setUp returns the states folder. Preparation runs off the main thread, and SDL stays
            // blocked in getArguments until it finishes.
            Thread({ prepare(live) }, "otherm-prepare").start()
        }.onFailure { error ->
            Log.e(TAG, "set up failed", error)
            live.error(
                "Metroid: Other M",
                "Could not prepare the game's folders: ${error.message ?: error}",
                true
            )
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) return super.dispatchKeyEvent(event)
        // Only the volume keys reach the default dispatch. Every other key not taken by the hooks,
        // Back included, is consumed here and never reaches the view hierarchy.
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Joystick, gamepad and D-pad motion left by the hooks is consumed. Other sources, such as
        // touch or mouse, fall through to the default dispatch.
        if (event.source and (
                InputDevice.SOURCE_JOYSTICK or
                    InputDevice.SOURCE_GAMEPAD or
                    InputDevice.SOURCE_DPAD
                ) != 0
        ) return true
        return super.dispatchGenericMotionEvent(event)
    }

    private fun setUp(): File {
        val dir = dataDir()
        val runtime = OthermFiles.INSTANCE.runtimeDir(this)
        val gameRoot = OthermFiles.INSTANCE.gameDir(image(), dir)
        OthermFiles.INSTANCE.writeConfig(dir, gameRoot)
        val profile = File(dir, "Metroid.ini")
        // The profile is copied from the bundled asset only when missing, so an edited Metroid.ini
        // survives later launches.
        if (!profile.exists()) {
            assets.open("otherm_Metroid.ini").use { input ->
                profile.outputStream().use { output -> input.copyTo(output) }
            }
        }

        // Falls back to dataDir/States when SaveRoot throws or returns null. The folder is created
        // either way.
        val states = runCatching {
            SaveRoot.coreSubDir(this, OthermCore.INSTANCE.id, "states")
        }.getOrNull() ?: File(dir, "States")
        states.mkdirs()
        val saves = runCatching {
            SaveRoot.coreSubDir(this, OthermCore.INSTANCE.id, "save")
        }.getOrNull()

        env("OTHERM_DATA_DIR", dir.absolutePath)
        env("OTHERM_RUNTIME_DIR", runtime.absolutePath)
        env("OTHERM_STATE_DIR", states.absolutePath)
        if (saves != null) {
            env("OTHERM_TITLE_SAVE_DIR", saves.absolutePath)
        } else {
            Log.w(TAG, "no save folder: saves stay in the game's memory folder")
        }
        env("OTHERM_SKIP_LAUNCHER", "1")
        env(
            "AURORA_PIPELINE_PREWARM_LIMIT",
            PREWARM_SHADERS.toString()
        )
        // Temporary files go to the app cache directory.
        env("TMPDIR", cacheDir.absolutePath)
        // Optional NAME=VALUE overrides, one per line; a missing file is ignored.
        runCatching {
            val manifest = File(
                getExternalFilesDir(null),
                "runtime-env-otherm.txt"
            ).takeIf { it.isFile }
            // Each line is split at its first '=' and both sides are trimmed, so "A = B=C" sets A
            // to "B=C". Lines without '=' or starting with it are skipped. These run last with
            // overwrite on, so they replace values set above. A read error drops the whole file.
            manifest?.readLines()?.forEach { line ->
                val separator = line.indexOf('=')
                if (separator > 0) {
                    val name = line.substring(0, separator).trim()
                    if (name.isNotEmpty()) env(name, line.substring(separator + 1).trim())
                }
            }
        }
        return states
    }

    private fun immersive() {
        val win = window
        // Lets the surface draw into the display cutout area.
        win.attributes = win.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        win.insetsController?.apply {
            // A swipe shows the bars briefly, and onWindowFocusChanged hides them again whenever
            // focus returns.
            systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsets.Type.systemBars())
        }
    }

    private fun image(): String =
        intent.getStringExtra("nebulos.otherm.path").orEmpty()

    private fun dataDir(): File =
        File(getExternalFilesDir(null) ?: filesDir, "otherm").also { it.mkdirs() }

    private fun env(name: String, value: String) {
        // Overwrite is on. A failure is only logged, so a variable that cannot be set does not
        // stop the launch.
        runCatching { Os.setenv(name, value, true) }
            .onFailure { Log.w(TAG, "setenv $name failed: $it") }
    }

    override fun onResume() {
        super.onResume()
        // Guarded because session does not exist when onCreate returned early on broken libraries.
        if (::session.isInitialized) session.background(false)
    }

    override fun onPause() {
        // The hooks and the session are told before super.onPause runs.
        hooks?.onPause()
        if (::session.isInitialized) session.background(true)
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the whole process after destroy, so the next launch starts with fresh native state.
        Process.killProcess(Process.myPid())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    companion object {
        private const val TAG: String = "OthermActivity"
        private const val PREWARM_SHADERS: Int = 1500
        /**
         * Volatile because the companion methods may run on threads other than the one that wrote
         * it in onCreate.
         */
        @Volatile private var instance: OthermActivity? = null

        @JvmStatic
        fun pickDisc() = Unit

        @JvmStatic
        fun openDocument(uri: String): Int = -1

        @JvmStatic
        fun quitApp() {
            val activity = instance
            // Closes the session on the main thread. Does nothing until onCreate has set instance.
            activity?.runOnUiThread { activity.session.close() }
        }

        @JvmStatic
        fun restartApp() {
            // Does nothing when no activity has been created.
            val activity = instance ?: return
            // Relaunch through OthermRestartActivity, handing it this process id.
            activity.startActivity(
                Intent(activity, OthermRestartActivity::class.java)
                    .putExtra("pid", Process.myPid())
                    .putExtra(
                        "game",
                        NebulosCrashGuard.stamp(
                            Intent(activity.intent),
                            OthermCore.INSTANCE.id,
                            activity.intent.getStringExtra("nebulos.title") ?: "Metroid: Other M"
                        )
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        @JvmStatic
        fun download(url: String, destination: String): Boolean = false

        @JvmStatic
        fun httpGet(url: String, body: String, values: IntArray): ByteArray? = null

        @JvmStatic
        fun installPackage(path: String): Boolean = false
    }

    /**
     * Runs on the otherm-prepare thread. Every hooks call is posted through ui so that it runs on
     * the main thread.
     */
    private fun prepare(hooks: NebulosCoreHost.Hooks) {
        fun fail(title: String, message: String) {
            ui.post { hooks.error(title, message, true) }
        }

        try {
            // Progress callbacks arrive on this worker thread, and each report is forwarded as one
            // posted message.
            OthermFiles.INSTANCE.prepare(image(), dataDir()) { fraction, progressLabel ->
                ui.post { hooks.setLoadingProgress(fraction, progressLabel) }
            }
            ui.post { hooks.setLoadingText("Starting Metroid: Other M") }
            // Releases the SDL thread only after prepare returned without throwing. The ready
            // notice is posted afterwards with a 500 ms argument.
            ready.countDown()
            ui.post { hooks.onGameReadyAfterPicture(500L) }
        } catch (e: PrepareException) {
            Log.e(TAG, "prepare failed: ${e.message}")
            fail(e.title, e.message ?: "Could not prepare the game files.")
        } catch (t: Throwable) {
            Log.e(TAG, "prepare crashed", t)
            fail("Metroid: Other M", "Could not prepare the game files: $t")
        }
    }
}
