package com.sytanex.nebulos.core.shipwright

import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.dishii.soh.MainActivity
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.ui.UiOptions
import unnamed.CommonUtils

/**
 * Ship of Harkinian (Ocarina of Time) as a NebulOS core.
 *
 * The ROM path arrives in the `nebulos.shipwright.path` extra and is
 * handed to the native side through the process environment.
 */
class ShipwrightActivity : MainActivity() {

    private var session: ShipwrightSession? = null
    private var hooks: NebulosCoreHost.Hooks? = null

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Both the insets controller and the deprecated visibility flags are applied. The
        // @Suppress covers the flag path.
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }

    private fun prepareProcessEnvironment(romPath: String?) {
        val shipHome = ShipwrightFiles.INSTANCE.prepare(this)
        env("NEBULOS_EMBED", "1")
        env("SHIP_HOME", shipHome.absolutePath)
        // When the path extra is absent, NEBULOS_SOH_ROM is left as it is, so a value already in
        // this process's environment stays in effect.
        if (romPath != null) {
            env(
                "NEBULOS_SOH_ROM",
                romPath
            )
        }
        env("SDL_ANDROID_TRAP_BACK_BUTTON", "1")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        env("SDL_JOYSTICK_HIDAPI", "0")
    }

    private fun env(
        key: String,
        value: String
    ) {
        // The true flag overwrites an existing value. A failed setenv is only logged, so the
        // remaining variables are still set and startup continues.
        runCatching {
            Os.setenv(
                key,
                value,
                true
            )
        }.onFailure { error ->
            CommonUtils.logError4(
                "setenv ",
                key,
                " failed: ",
                error,
                TAG
            )
        }
    }

    /** Feed a parsed game notice into the generic notice surface. */
    fun notice(text: String) {
        hooks?.notice(text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate: SDL is loaded during this call.
        val romPath = intent.getStringExtra(
            "nebulos.shipwright.path"
        )
        // Must run before super.onCreate, because SDL is loaded there and only variables already
        // set in the process environment can take effect.
        prepareProcessEnvironment(romPath)
        super.onCreate(savedInstanceState)

        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        window.setDecorFitsSystemWindows(false)
        window.setBackgroundDrawableResource(android.R.color.black)
        hideSystemBars()

        val input = ShipwrightSession(this).also {
            session = it
        }
        val title = intent.getStringExtra(
            "nebulos.title"
        ) ?: "The Legend of Zelda: Ocarina of Time"
        hooks = NebulosCoreHost.install(
            this,
            input,
            com.sytanex.nebulos.api.System.N64,
            UiOptions(title)
        )
        hooks?.setLoadingText("Starting Ocarina of Time")
        hooks?.setTargetFps(60)
    }

    override fun getLibraries(): Array<String> {
        // Stages the game library; a failure surfaces as a link error.
        val error = StagedGameLibrary.load(
            this,
            ShipwrightCore.INSTANCE.id,
            "soh",
            "1",
            "Ocarina of Time"
        )
        // A non-null result means staging failed. Throwing the link error stops the library list
        // from being returned.
        if (error != null) throw UnsatisfiedLinkError(error)
        return arrayOf("SDL2soh")
    }

    /**
     * Must use the same ShipwrightCore.INSTANCE.id and "soh" as the StagedGameLibrary.load call in
     * getLibraries, or this path names a file that was never staged.
     */
    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, ShipwrightCore.INSTANCE.id, "soh").absolutePath

    override fun isNebulosEmbedded(): Boolean = true

    /**
     * Events from the native side: 0 ready, 1 notice, 2 error,
     * 3 loading progress (a = status, b = progress).
     */
    override fun onNebulosEvent(kind: Int, a: String?, b: String?) {
        Log.i(
            TAG,
            "native event kind=$kind a=$a b=$b"
        )
        // Kinds outside 0..3 are logged above and otherwise ignored.
        when (kind) {
            0 -> {
                hooks?.onGameReady()
            }

            1 -> {
                a?.let { hooks?.notice(it) }
            }

            3 -> {
                // If the progress string is missing or not numeric, it becomes NaN instead of
                // throwing.
                hooks?.setLoadingProgress(
                    b?.toFloatOrNull() ?: Float.NaN,
                    a
                )
            }

            2 -> {
                // Null fields from the native side fall back to a fixed title and message, so an
                // error is always shown.
                hooks?.error(
                    a ?: "Ocarina of Time",
                    b ?: "Ship of Harkinian stopped.",
                    true
                )
            }

            else -> {}
        }
    }

    /** Gamepad, d-pad and joystick motion never reaches the base class. */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        hooks?.dispatchMotion(event) == true ||
            (event.source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD or InputDevice.SOURCE_JOYSTICK)) != 0 ||
            super.dispatchGenericMotionEvent(event)

    /** Only the volume keys reach the base class; back and the rest are consumed. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        hooks?.dispatchKey(event) == true ||
            event.keyCode == KeyEvent.KEYCODE_BACK ||
            event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_MUTE || super.dispatchKeyEvent(
            event
        )

    /** Touches are consumed here. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = true

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars can come back while focus is away, so they are hidden again each time focus
        // returns.
        if (hasFocus) hideSystemBars()
    }

    override fun onPause() {
        hooks?.onPause()
        // Releases native input held at pause time. A throw here is ignored so that onPause always
        // reaches super.
        runCatching { nativeNebulosReleaseAll() }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "ShipwrightActivity"
    }
}
