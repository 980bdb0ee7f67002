/*
 * Runs 2 Ship 2 Harkinian inside NebulOS on top of the engine's MainActivity. onCreate first
 * prepares the runtime directory and exports environment variables. Then super.onCreate starts the
 * native side, and the activity goes edge to edge and installs the host hooks. After that, the
 * core drives readiness, notices, fatal errors and loading progress through onNebulosEvent. Host
 * hooks see key and motion events first; touches are always swallowed, and of the rest only volume
 * keys and non-controller motion reach the base activity.
 */
package com.sytanex.nebulos.core.twoship

import android.os.Bundle
import android.system.Os
import android.util.Log
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.ui.UiOptions
import com.prilevex.mm.MainActivity
import unnamed.CommonUtils

/**
 * 2 Ship 2 Harkinian (Majora's Mask) inside NebulOS.
 *
 * The host's loading dialog ([NebulosCoreHost.install]) stays up until the
 * core reports that the game is ready.
 */
class TwoshipActivity : MainActivity() {

    private lateinit var session: TwoshipSession
    /**
     * Null until onCreate installs the host; every use checks for null, so notices or events
     * arriving earlier are dropped.
     */
    private var hooks: NebulosCoreHost.Hooks? = null

    override fun isNebulosEmbedded(): Boolean = true

    override fun getLibraries(): Array<String> {
        // The host stages and loads the game library; a non-null result is the
        // failure message.
        val msg = StagedGameLibrary.load(this, TwoshipCore.INSTANCE.id, "2ship", "1", "Majora's Mask")
        if (msg != null) throw UnsatisfiedLinkError(msg)
        // Besides the staged game library, the base class is asked to load the library named
        // SDL2twoship.
        return arrayOf("SDL2twoship")
    }

    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, TwoshipCore.INSTANCE.id, "2ship").absolutePath

    /** Shows a short notice through the host UI. */
    fun notice(message: String) {
        hooks?.notice(message)
    }

    /**
     * Prepares the runtime files and exports the process environment the
     * engine reads; runs before super.onCreate() starts the native side.
     */
    private fun prepareProcessEnvironment(rom: String?) {
        // Local helper: a failed setenv is logged and the remaining variables are still set.
        fun env(name: String, value: String) =
            runCatching { Os.setenv(name, value, true) }.onFailure {
                CommonUtils.logError4("setenv ", name, " failed: ", it, TAG)
            }

        val dir = TwoshipFiles.INSTANCE.prepare(this)
        env("NEBULOS_EMBED", "1")
        env("SHIP_HOME", dir.absolutePath)
        // The ROM variable is exported only when the intent carries a path; otherwise it stays
        // unset.
        if (rom != null) {
            env("NEBULOS_2SHIP_ROM", rom)
        }
        // Let SDL handle the BACK button.
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        // Don't report the accelerometer as a joystick.
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_JOYSTICK_HIDAPI", "0")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareProcessEnvironment(intent.getStringExtra("nebulos.twoship.path"))

        super.onCreate(savedInstanceState)

        // Edge to edge, with a black window background.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        window.setDecorFitsSystemWindows(false)
        window.setBackgroundDrawableResource(android.R.color.black)
        hideSystemBars()
        session = TwoshipSession(this)
        val hooks = NebulosCoreHost.install(
            this,
            session,
            com.sytanex.nebulos.api.System.N64,
            UiOptions(
                intent.getStringExtra("nebulos.title") ?: "The Legend of Zelda: Majora's Mask"
            )
        )
        this.hooks = hooks
        hooks.setLoadingText("Starting Majora's Mask")
        hooks.setTargetFps(60)
    }

    override fun onPause() {
        hooks?.onPause()
        // Release every held input while backgrounded.
        try {
            nativeNebulosReleaseAll()
        } catch (_: Throwable) {
        }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    /**
     * Events from the core: 0 ready, 1 notice, 2 fatal error, 3 loading
     * progress (`b` is the fraction, `a` the text).
     */
    override fun onNebulosEvent(kind: Int, a: String?, b: String?) {
        Log.i("TwoshipActivity", "native event kind=$kind a=$a b=$b")
        // Unknown kinds are only logged above.
        when (kind) {
            0 -> hooks?.onGameReady()
            1 -> a?.let { hooks?.notice(it) }
            // A missing title or message falls back to fixed text.
            2 -> hooks?.error(a ?: "Majora's Mask", b ?: "2 Ship 2 Harkinian stopped.", true)
            // Example: a = "Extracting", b = "0.25" gives progress 0.25 with that text; a missing
            // or unparsable b becomes NaN.
            3 -> hooks?.setLoadingProgress(b?.toFloatOrNull() ?: Float.NaN, a)
        }
    }

    // Consume all touch events.
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean = true

    override fun dispatchGenericMotionEvent(event: android.view.MotionEvent): Boolean {
        val hook = hooks
        if (hook != null && hook.dispatchMotion(event)) return true
        // Controller motion the hooks did not take is consumed, not passed to the base activity.
        return if ((event.source and (android.view.InputDevice.SOURCE_JOYSTICK or
                android.view.InputDevice.SOURCE_GAMEPAD or android.view.InputDevice.SOURCE_DPAD)) != 0) true
        else super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        val hook = hooks
        if (hook != null && hook.dispatchKey(event)) return true
        // Back is consumed here unless the hooks took it first.
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) return true
        val code = event.keyCode
        val isVolume = code == android.view.KeyEvent.KEYCODE_VOLUME_DOWN ||
            code == android.view.KeyEvent.KEYCODE_VOLUME_UP ||
            code == android.view.KeyEvent.KEYCODE_VOLUME_MUTE
        // Only volume keys reach the base class; all other keys are swallowed.
        return if (isVolume) super.dispatchKeyEvent(event) else true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the bars each time focus returns.
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // When insetsController is null, only the legacy flags below apply.
        val controller = window.insetsController
        if (controller != null) {
            controller.hide(android.view.WindowInsets.Type.systemBars())
            controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // The legacy flags are set on every call, whether or not the controller path above ran.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private companion object {
        private const val TAG = "TwoshipActivity"
    }
}
