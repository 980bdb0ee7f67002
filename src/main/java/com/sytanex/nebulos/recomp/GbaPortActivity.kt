/*
 * Prepares an SDL activity that runs a native GBA port: before super.onCreate it sets environment
 * variables and the save directory, then it installs the core host hooks and checks the ROM on a
 * background thread. The ready latch links that thread to getArguments, which hands SDL the ROM
 * path only after the file's SHA-1 matches romSha1. Check failures are posted to the UI thread as
 * errors. Input goes to the hooks first, and pause and destroy are forwarded to the hooks and the
 * session.
 */
package com.sytanex.nebulos.recomp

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
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import com.sytanex.recompsdl.SDLActivity
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import unnamed.CommonUtils
import unnamed.RecompSaveData

/**
 * База для активити нативных портов.
 */
abstract class GbaPortActivity : SDLActivity() {

    /**
     * Names the per-core files directory, the staged library and the check thread.
     */
    abstract val coreId: String
    abstract val engineId: String
    /**
     * Intent extra key for the ROM path; if the extra is missing, rom stays an empty path.
     */
    abstract val romPathExtra: String
    abstract val gameTitle: String
    /** sha1 supported ROM. */
    abstract val romSha1: String

    /**
     * The check runs off the main thread, so its error and ready callbacks are posted through this
     * handler.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Starts at one and is counted down only after a successful ROM check.
     */
    private val ready = CountDownLatch(1)
    private var rom = ""
    private var hooks: NebulosCoreHost.Hooks? = null
    private var session: GbaPortSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // экран не гаснет, пока идёт игра
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These are set before super.onCreate, so they are already in the process environment when
        // the base activity starts.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        SaveRoot.adopt(intent)
        // files/<coreId> is created here and later exported as NEBULOS_DATA_DIR.
        val saves = File(filesDir, coreId).apply { mkdirs() }
        // если ссылка не создалась, сохранения остаются в files/<coreId>/saves
        if (RecompSaveData
                .linkSaveDir(this, coreId, saves, "saves", "saves") == null
        ) {
            Log.w(TAG, "saves link failed: saves stay in files/$coreId/saves")
            File(saves, "saves").mkdirs()
        }
        env("NEBULOS_DATA_DIR", saves.absolutePath)
        super.onCreate(savedInstanceState)
        // If the base activity set mBrokenLibraries, no session, hooks or ROM check are created.
        if (mBrokenLibraries) return
        immersive()
        rom = intent.getStringExtra(romPathExtra) ?: ""

        val session = GbaPortSession(this, applicationContext, coreId, rom)
        this.session = session
        // The window title comes from the "nebulos.title" extra, or gameTitle when that extra is
        // absent.
        val hooks = NebulosCoreHost.install(
            this, session, com.sytanex.nebulos.api.System.GBA,
            UiOptions(title = intent.getStringExtra("nebulos.title") ?: gameTitle)
        )
        this.hooks = hooks

        hooks.setTargetFps(60)
        hooks.setLoadingText("Starting ${gameTitle}")

        // A virtual pad failure is only logged, and startup continues.
        try {
            RecompPad.nativeStart()
        } catch (t: Throwable) {
            CommonUtils.logPrefixedError("virtual pad: ", t, TAG)
        }

        // проверка рома идёт в отдельном потоке
        Thread({ check(hooks) },
            "$coreId-check").start()


    }

    /**
     * Blocks the calling thread until check releases the latch, then returns the ROM path as the
     * only argument.
     */
    override fun getArguments(): Array<out String> {
        // ждём проверки рома
        ready.await()
        return arrayOf(rom)
    }

    /**
     * A non-null result from load is a message about what is missing, and it is thrown as a link
     * error. The returned array is empty, so no further libraries are listed.
     */
    override fun getLibraries(): Array<String> {
        val missing = StagedGameLibrary.load(this, coreId, coreId + "_main", engineId, gameTitle)
        if (missing != null) throw UnsatisfiedLinkError(missing)
        return arrayOf()
    }

    /**
     * Uses the same coreId + "_main" name as getLibraries, so the path points at the library that
     * was loaded.
     */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, coreId, coreId + "_main").absolutePath

    /**
     * Reads the whole file and turns its SHA-1 into lowercase hex, two digits per byte, so byte
     * 0x0A becomes "0a" and the 20-byte digest becomes 40 characters. The latch is released only
     * when that string equals romSha1.
     */
    private fun check(hooks : NebulosCoreHost.Hooks) {
        try {
            val file = File(rom)
            if (!file.isFile) {
                checkFail(this, hooks,
                    "The ROM was not found: $rom")
                return
            }
            val sha1 = MessageDigest.getInstance("SHA-1").digest(file.readBytes())
                .joinToString("") { "%02x".format(it) }
            // The match is exact and case-sensitive, so romSha1 must be 40 lowercase hex
            // characters.
            if (sha1 != romSha1) {
                checkFail(this, hooks,
                    "This is not the supported ROM.\n\n" +
                        "The native port needs the US release. " +
                        "Choose another engine for this game to play other versions.\n\n" +
                        "This file: SHA-1 $sha1")
                return
            }
            // ром подошёл: отпускаем getArguments
            ready.countDown()
            // main ui thread
            ui.post { hooks.onGameReadyAfterPicture(300L) }
        } catch (t: Throwable) {
            Log.e(TAG, "start check failed", t)
            // If the exception has no message, the throwable's own text is shown instead.
            checkFail(this, hooks, "Could not start the game: ${t.message ?: t}")
        }
    }

    /**
     * Always posts to the main looper, because check calls it from its own thread.
     */
    private fun checkFail(activity : GbaPortActivity, hooks : NebulosCoreHost.Hooks, s: String) {
        activity.ui.post { hooks.error(activity.gameTitle, s, true) }
    }

    private fun env(name: String, value: String) {
        // The last argument lets the value overwrite an existing variable; a failure is logged,
        // not thrown.
        runCatching { Os.setenv(name, value, true) }
            .onFailure { CommonUtils.logErrorWithCause("setenv ", name, " failed: ", it, TAG) }
    }

    override fun onPause() {
        hooks?.onPause()
        // The hooks are paused and the session is released before the base activity pauses.
        session?.releaseAll()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can come back with the system bars visible, so immersive mode is applied again.
        if (hasFocus) immersive()
    }

    private fun immersive() {
        // Lets content draw into the display cutout, hides the system bars and shows them only
        // briefly after a swipe.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        window.insetsController?.apply {
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsets.Type.systemBars())
        }
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // процесс порта не переживает закрытие активити
        Process.killProcess(Process.myPid())
    }

    // события джойстика, геймпада и крестовины до SDL не доходят
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        hooks?.dispatchMotion(ev) == true
                || (ev.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD)) != 0
                || super.dispatchGenericMotionEvent(ev)

    // системе отдаём только клавиши громкости
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        hooks?.dispatchKey(event) == true
                || event.keyCode == KeyEvent.KEYCODE_BACK
                || when (event.keyCode) {
                    // Volume keys reach the system only if the hooks did not consume them; Back
                    // and all other keys are reported as handled.
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_MUTE -> super.dispatchKeyEvent(event)
                    else -> true
                }

    private companion object {
        const val TAG = "GbaPortActivity"
    }
}
