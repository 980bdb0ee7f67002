/*
 * Hosts a native SDL game port inside the app, with the work split across the Android lifecycle
 * and the SDL overrides. onCreate keeps the screen on, goes full screen, installs a touch
 * controller, and connects a session to the host, whose hooks then get first claim on input, pause
 * and destroy. The getArguments override creates this core's data folders and migrates old files
 * once. It also links the memory-card folder, checks the disc image path from the intent, and
 * builds the command line with --env settings paths. getLibraries refuses to continue when the
 * staged library check reports a problem, and onDestroy kills the whole process.
 */
package com.sytanex.nebulos.core.sunshine

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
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
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import dev.fenlebex.sms.sdl.SDLActivity
import dev.fenlebex.sms.sdl.TouchController
import java.io.File
import unnamed.CommonUtils
import unnamed.RecompSaveData

class SunshineActivity : SDLActivity() {
    /**
     * Main-thread handler, so host calls made from getArguments or from onCreate's tail run on the
     * UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Null until onCreate installs the host; every use goes through ?. so events arriving before
     * that, or after a broken-library early return, skip the host.
     */
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: SunshineSession

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The host sees every key first; a key it consumes goes nowhere else.
        if (hooks?.dispatchKey(event) == true) return true
        // Back is swallowed here so it cannot close the game.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        // Only the three volume keys reach the base dispatcher; any other key, such as a gamepad
        // button the host ignored, is reported as handled and dropped.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
            else -> true
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Controller motion the host did not take is dropped rather than passed on; touch and
        // mouse events fall through to the base class.
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun getArguments(): Array<String> {
        // Read once so the posted error lambda uses this same reference.
        val app = hooks
        val dataRoot = File(filesDir, "sunshine")
        dataRoot.mkdirs()
        val gameDir = File(dataRoot, "game")
        gameDir.mkdirs()
        val saveDir = File(dataRoot, "saves")
        saveDir.mkdirs()
        // Runs on every call but returns immediately once its marker file exists.
        moveOutOfSharedFolders(dataRoot, gameDir)

        // This core persists GameCube memory cards through SMS_SAVE_DIR.
        RecompSaveData.linkSaveDir(this, "sunshine", saveDir, "card-a", "card-a")
        // A missing extra becomes an empty string, which fails the check below.
        val disc = intent.getStringExtra("nebulos.sunshine.path").orEmpty()
        // Passes only for a non-empty path naming an existing regular file; an empty path, a
        // missing file or a directory all take the error branch.
        if (disc.takeIf(String::isNotEmpty)?.let(::File)?.isFile != true) {
            ui.post { app?.error("Super Mario Sunshine", "The disc image was not found: $disc", true) }
            // Blocks this thread indefinitely, so no argument list is returned while the error is
            // shown.
            Thread.sleep(Long.MAX_VALUE)
        }
        return buildList {
            addAll(
                arrayOf(
                    "--data", gameDir.absolutePath,
                    "--libraries", StagedGameLibrary.file(this@SunshineActivity, SunshineCore.INSTANCE.id, "sms").parent!!,
                    "--disc", disc,
                ),
            )
            // Each --env entry is followed by one NAME=value string; this one points into the
            // card-a folder that was linked above.
            addAll(listOf("--env", "SMS_SAVE_DIR=${File(saveDir, "card-a").absolutePath}"))
            addAll(listOf("--env", "SMS_SETTINGS=${File(gameDir, "settings.txt").absolutePath}"))
            addAll(
                listOf(
                    "--env",
                    "SMS_ANDROID_CONTROLLER_MAPPINGS=${File(dataRoot, "controller-mappings.txt").absolutePath}",
                ),
            )
            addAll(
                listOf(
                    "--env",
                    "SMS_BINDINGS=${File(dataRoot, "controller-bindings.txt").absolutePath}",
                ),
            )
            addAll(listOf("--env", "SMS_ANDROID_STARTUP_POLICY=Nebulos"))
        }.toTypedArray()
    }

    override fun onPause() {
        hooks?.onPause()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already on when the base class builds its
        // views.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        // After a library failure no host or session is set up, hooks stays null and session stays
        // uninitialized.
        if (mBrokenLibraries) return

        immersive()

        TouchController.install()

        session = SunshineSession(this, "Super Mario Sunshine (PC port) uses the game's own saves.")
        val app = NebulosCoreHost.install(
            this,
            session,
            System.GAMECUBE,
            UiOptions(intent.getStringExtra("nebulos.title") ?: "Super Mario Sunshine", false, 600_000L),
        )
        hooks = app
        // Wired before start() so notices raised while starting reach the host.
        session.setOnNotice { app.notice(it) }
        session.start()
        app.setLoadingText("Starting Super Mario Sunshine")
        app.setTargetFps(60)
        // Posted so it runs after onCreate has returned.
        ui.post { app.onGameReadyAfterPicture(1_500) }
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // Ends the process after teardown, so the next launch begins with fresh native state.
        Process.killProcess(Process.myPid())
    }

    /** Lays the game out under the display cutout and hides the system bars. */
    private fun immersive() {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Hidden bars come back briefly on an edge swipe and then hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /** Once, moves settings, controller files and the memory card left in older shared locations into this core's folders. */
    private fun moveOutOfSharedFolders(dataRoot: File, gameDir: File) {
        // Any exception ends the migration and is logged; the marker is not written then, so the
        // next launch tries again.
        runCatching {
            val marker = File(dataRoot, ".own-folder")
            if (marker.exists()) return
            val legacySettings = File(filesDir, "game/settings.txt")
            // Settings are copied only if the new copy is absent, and the old file is kept.
            if (legacySettings.isFile && !File(gameDir, "settings.txt").exists()) {
                legacySettings.copyTo(File(gameDir, "settings.txt"))
            }
            listOf("controller-mappings.txt", "controller-bindings.txt").forEach { name ->
                val source = File(filesDir, name)
                if (source.isFile && !File(dataRoot, name).exists()) {
                    source.copyTo(File(dataRoot, name))
                    // Controller files are moved: copied, then the old one is deleted.
                    source.delete()
                }
            }

            val saves = SaveRoot.coreSubDir(this, "sunshine", "card-a")
            val borrowed = File(SaveRoot.coreDir(this, "galaxy"), "saves/card-a")
            // Acts only when the galaxy core's card-a folder exists and this core's card folder is
            // missing or empty; listFiles gives null for a missing folder.
            if (borrowed.isDirectory && saves.listFiles().isNullOrEmpty()) {
                val foreign =
                    borrowed.listFiles()?.any { it.name.startsWith("super_mario_sunshine") } == true
                if (foreign) {
                    if (RecompSaveData.moveDirectoryTree(borrowed, saves)) {
                        Log.i(TAG, "Sunshine's memory card moved out of Galaxy's save folder to ${saves.path}")
                    } else {
                        Log.e(TAG, "could not move the memory card out of ${borrowed.path}")
                    }
                }
            }
            // Written even when the move failed, so a failed move is not retried.
            marker.writeText("1")
        }.onFailure { CommonUtils.logErrorThrowable("moving out of the shared folders failed: ", it, TAG) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes can bring the bars back, so full screen is set again.
        if (hasFocus) {
            immersive()
        }
    }

    override fun getLibraries(): Array<String> {
        // A non-null result is a problem message and is thrown as UnsatisfiedLinkError; null lets
        // loading go on.
        StagedGameLibrary.check(this, SunshineCore.INSTANCE.id, "sms", "1", "Super Mario Sunshine")
            ?.let { throw UnsatisfiedLinkError(it) }
        return arrayOf("SDL2", "smsbootstrap")
    }

    private companion object {
        const val TAG = "SunshineActivity"
    }
}
