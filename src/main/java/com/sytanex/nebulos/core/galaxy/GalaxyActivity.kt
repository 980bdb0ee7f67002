package com.sytanex.nebulos.core.galaxy

import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.ui.UiOptions
import dev.nebula.galaxy.GameActivity
import dev.nebula.galaxy.NebulosBridge
import java.io.File
import unnamed.RecompSaveData

/**
 * Game activity of the Super Mario Galaxy core. It stages the game module,
 * sets the game up from a disc image on first launch and then hands the
 * module path to the SDL3 [GameActivity]; the launcher chrome comes from
 * the shared [NebulosCoreHost].
 */
class GalaxyActivity : GameActivity() {

    private companion object {
        const val TAG = "GalaxyActivity"
    }

    private val ui = Handler(Looper.getMainLooper())
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: GalaxySession

    /** Sets a process environment variable via native setenv(). */
    private fun env(name: String, value: String) {
        // A failure is only logged, so onCreate() continues with SDL's defaults.
        runCatching { Os.setenv(name, value, true) }
            .onFailure { Log.e(TAG, "setenv $name failed: $it") }
    }

    private fun immersive() {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controllers = WindowInsetsControllerCompat(window, window.decorView)
        controllers.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controllers.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Runs on the SDL thread before the game starts. It
     * (1) checks the staged game module,
     * (2) links the game's save directory into Nebula's data directory, and
     * (3) on first launch sets the game up from the chosen disc image,
     *     reporting progress to the host.
     */
    @Throws(Failure::class)
    private fun prepare(hooks: NebulosCoreHost.Hooks?) {
        // (1) Check the staged game module.
        StagedGameLibrary.check(this, GalaxyCore.INSTANCE.id, "smg_game", "1", "Super Mario Galaxy")?.let {
            // check() returns a message when the module cannot be used, and null when it can.
            throw Failure(it)
        }

        // (2) Link the save directory.
        val dataDir = NebulosBridge.dataDir(this)
        // This runs on every launch, not just the first, before the installed check.
        RecompSaveData.linkSaveDir(this, "galaxy", dataDir, "saves", "saves")

        // (3) Set the game up from the disc (first launch only).
        if (!NebulosBridge.installed(this)) {
            val discPath = intent.getStringExtra("nebulos.galaxy.path").orEmpty()
            val file = File(discPath)
            if (!file.isFile) {
                throw Failure("The disc image was not found: $file")
            }
            // Reject unsupported images up front with the reason the bridge reports.
            val identify = NebulosBridge.identify(file)
                ?: throw Failure("The disc image could not be opened.")
            // A missing gameId field yields "". Support also needs a literal "supported": true in
            // the bridge's text.
            val gameId = Regex("\"gameId\"\\s*:\\s*\"([^\"]*)\"").find(identify)
                ?.groupValues?.get(1).orEmpty()
            val supported = Regex("\"supported\"\\s*:\\s*true").containsMatchIn(identify) &&
                GalaxyCore.INSTANCE.isGalaxyGameId(gameId)
            if (!supported) {
                // The bridge's own reason is appended only when it gave one.
                val message = Regex("\"message\"\\s*:\\s*\"([^\"]*)\"")
                    .find(identify)?.groupValues?.get(1).orEmpty()
                throw Failure(
                    "This disc image is not a Super Mario Galaxy Nebula can use " +
                        "(revision 0 of the North America, Europe or Japan release)." +
                        if (message.isNotEmpty()) " $message" else ""
                )
            }
            // Host calls must run on the main thread, and prepare() runs on the SDL thread.
            ui.post {
                hooks?.setLoadingProgress(0f, "Setting up Super Mario Galaxy from your disc (first launch only)")
            }
            var lastReport = 0L
            val setupStart = SystemClock.elapsedRealtime()
            // Progress updates are rate-limited to one per 250 ms, plus the final one.
            val error = NebulosBridge.install(this, file, gameId) { done, total ->
                val now = SystemClock.elapsedRealtime()
                // The done == total check lets the final update through even inside the 250 ms
                // window, so the bar always reaches its end value.
                if (now - lastReport >= 250L || done == total) {
                    lastReport = now
                    // Clamped to 0..1, and 0 when total is 0 so there is no division by zero. For
                    // example, 512 MiB done of 4096 MiB gives 0.125, shown as 12%.
                    val fraction = if (total > 0L) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                    // Whole mebibytes, rounded down by integer division.
                    val megabytes = done / 1048576L
                    val seconds = (now - setupStart) / 1000.0
                    // The speed is left out during the first second, when it would be unreliable.
                    // For example, 3000 MB after 20 s shows " (150 MB/s)".
                    val speed = if (seconds > 1.0) " (${(megabytes / seconds).toInt()} MB/s)" else ""
                    ui.post {
                        hooks?.setLoadingProgress(
                            fraction,
                            "Setting up Super Mario Galaxy: ${(100f * fraction).toInt()}%$speed",
                        )
                    }
                }
                true
            }
            if (error != null) {
                throw Failure("Setup from the disc failed: $error")
            }
        }
    }

    override fun getArguments(): Array<String> {
        // Runs off the main thread, so host updates are posted to the UI handler.
        // On failure an error card is shown and this thread parks for good.
        val h = hooks
        try {
            prepare(h)
        } catch (e: Failure) {
            Log.e(TAG, "prepare failed: ${e.message}")
            ui.post { h?.error("Super Mario Galaxy", e.message ?: "Could not set the game up.", true) }
            Thread.sleep(Long.MAX_VALUE)
        } catch (e: Throwable) {
            // Anything other than a Failure still gets an error card
            // instead of leaving the loading screen running forever.
            Log.e(TAG, "prepare crashed", e)
            ui.post { h?.error("Super Mario Galaxy", "Could not set the game up: $e", true) }
            Thread.sleep(Long.MAX_VALUE)
        }
        // Only reached when prepare() returned normally, since both catch branches park the
        // thread.
        ui.post {
            h?.setLoadingText("Starting Super Mario Galaxy")
            h?.onGameReadyAfterPicture(1500L)
        }
        val args = super.getArguments()
        // Point the "--module" argument at the staged game module.
        val moduleIndex = args.indexOf("--module")
        // The path is replaced only when "--module" is followed by a value; otherwise the
        // arguments pass through unchanged.
        if (moduleIndex >= 0 && moduleIndex + 1 < args.size) {
            // The array returned by super is changed in place and returned.
            args[moduleIndex + 1] = StagedGameLibrary.file(this, GalaxyCore.INSTANCE.id, "smg_game").absolutePath
        }
        return args
    }

    override fun getLibraries(): Array<String> = arrayOf("SDL3", "nebula_main")

    override fun onCreate(savedInstanceState: Bundle?) {
        // SDL settings, set through the environment before super.onCreate().
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        super.onCreate(savedInstanceState)
        immersive()
        session = GalaxySession(this, "Super Mario Galaxy (Nebula) uses the game's own saves.")
        val h = NebulosCoreHost.install(
            this, session, System.WII,
            UiOptions(
                title = intent.getStringExtra("nebulos.title") ?: "Super Mario Galaxy",
                loadingTimeoutMs = 60 * 60_000L,
            ),
        )
        hooks = h
        // Session notices are shown through the host.
        session.onNotice = { h.notice(it) }
        h.setLoadingText("Starting Super Mario Galaxy")
        h.setTargetFps(60)
        // Start the virtual-pad bridge.
        runCatching { GalaxyPad.nativeStart() }.onFailure { Log.e(TAG, "virtual pad: $it") }
    }

    override fun onPause() {
        hooks?.onPause()
        // Guarded because session is assigned only after super.onCreate() and immersive() have
        // run.
        if (::session.isInitialized) session.releaseAll()
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    // Re-hide the system bars when the window regains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event is recorded as controller use, even ones the host consumes.
        controllerUsed(event.source)
        // The host gets first refusal before the rules below apply.
        if (hooks?.dispatchKey(event) == true) return true
        // BACK is swallowed while the game runs.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Only the volume keys reach the default handling; all other keys are consumed.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) return super.dispatchKeyEvent(event)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Joystick, gamepad and d-pad motion is consumed here; other sources
        // such as touch and mouse go on to the default handling.
        controllerUsed(event.source)
        if (hooks?.dispatchMotion(event) == true) return true
        // True when the source has any one of the three flags set.
        if (event.source and
            (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0
        ) return true
        return super.dispatchGenericMotionEvent(event)
    }
    /**
     * Its message is shown on the error card.
     */
    class Failure(message: String) : Exception(message)
}
