package com.sytanex.nebulos.core.echoes

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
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
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions

import java.io.File

import org.dorvibex.port.MetroidPrime2Activity

import unnamed.RecompSaveData

/**
 * The **Metroid Prime 2: Echoes** core: loads the staged native port library and
 * hands it the disc path and the save/cache paths through `port_paths.txt`.
 */
class EchoesActivity : MetroidPrime2Activity() {
    /** The core host's per-core Hooks, wired in onCreate. */
    private var hooks: NebulosCoreHost.Hooks? = null
    private lateinit var session: EchoesSession
    private val ui = Handler(Looper.getMainLooper())

    /** Sets a process environment variable, logging a failure instead of throwing. */
    private fun env(name: String, value: String) {
        try {
            Os.setenv(name, value, true)
        } catch (t: Throwable) {
            Log.e(TAG, "setenv $name failed: $t")
        }
    }

    /** Immersive fullscreen, edge to edge with the cutout area in use. */
    private fun immersive() {
        val window = window
        val attrs = window.attributes
        attrs.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.attributes = attrs
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun getMainSharedObject(): String =
        StagedGameLibrary.file(this, EchoesCore.INSTANCE.id, "metroid_prime2_port").absolutePath

    override fun getLibraries(): Array<String> {
        // A non-null result is the load error message. Once the library has loaded, there is
        // nothing more to list.
        StagedGameLibrary.load(this, EchoesCore.INSTANCE.id, "metroid_prime2_port", "1", "Metroid Prime 2: Echoes")?.let {
            throw UnsatisfiedLinkError(it)
        }
        return arrayOf()
    }

    /**
     * Motion events go to the host hooks first; joystick, gamepad and D-pad
     * sources are consumed here instead of reaching the decor view.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (hooks?.dispatchMotion(event) == true) return true
        // Any of the three source bits matches. For example, a source that includes SOURCE_GAMEPAD
        // is consumed here.
        if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    /** Key events go to the host hooks first; only the volume keys reach the system. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hooks?.dispatchKey(event) == true) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> return super.dispatchKeyEvent(event)
            // Back is consumed and never closes the activity. All other keys are consumed below.
            KeyEvent.KEYCODE_BACK -> return true
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // SDL input settings must be in the environment before the native side starts.
        env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
        env("SDL_JOYSTICK_HIDAPI", "0")
        env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
        val discPath = intent.getStringExtra("nebulos.echoes.path").orEmpty()
        // The path file is written before super.onCreate, just like the environment settings
        // above.
        val pathError = writePaths(discPath)
        super.onCreate(savedInstanceState)
        immersive()
        session = EchoesSession(this, "Metroid Prime 2: Echoes (native port) uses the game's own memory card saves.")
        val uiOptions = UiOptions(
            intent.getStringExtra("nebulos.title") ?: "Metroid Prime 2: Echoes",
            loadingTimeoutMs = 600000L
        )
        val hooks = NebulosCoreHost.install(this, session, com.sytanex.nebulos.api.System.GAMECUBE, uiOptions)
        this.hooks = hooks
        // Session notices are shown through the host hooks.
        session.onNotice = { msg: String -> hooks.notice(msg) }
        hooks.setTargetFps(60)
        // With no disc image, the error is shown and neither the virtual pad nor the game-ready
        // step is started.
        if (pathError != null) {
            hooks.error("Metroid Prime 2: Echoes", pathError, true)
            return
        }
        hooks.setLoadingText("Starting Metroid Prime 2: Echoes")
        try {
            EchoesPad.nativeStart()
        } catch (t: Throwable) {
            Log.e(TAG, "virtual pad: $t")
        }
        // Posted so it runs after onCreate has returned.
        ui.post {
            hooks.onGameReadyAfterPicture(1500L)
        }
    }

    override fun onPause() {
        hooks?.onPause()
        try {
            // Held virtual pad inputs are released so nothing stays pressed while paused.
            EchoesPad.nativeReleaseAll()
        } catch (t: Throwable) { /* ignored */ }
        super.onPause()
    }

    override fun onDestroy() {
        hooks?.onDestroy()
        super.onDestroy()
        // The native port runs in this process; end it with the activity.
        Process.killProcess(Process.myPid())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    /**
     * Writes the game's path file — user + cache (+ disc) and the port's env
     * settings — and returns an error message when the disc image is missing.
     *
     * The working `savestates` dir belongs to one game key, recorded in its
     * `.owner` marker. When another key boots, the current set is parked beside
     * it as `savestates.<ownerKey>` and the new key's parked set, if any, is
     * moved back in. A set without a marker is taken over by the key that boots it.
     */
    private fun writePaths(discPath: String): String? {
        val port = File(filesDir, "echoes")
        port.mkdirs()
        RecompSaveData.linkSaveDir(this, "echoes", port, "user", "user")
        SaveRoot.adopt(intent)
        val user = File(port, "user")
        val gameKey = SaveRoot.gameKey(this, discPath)
        runCatching {
            // Game keys become directory names, so any character outside letters, digits, dot,
            // underscore and dash turns into an underscore. For example, "a/b c" becomes "a_b_c".
            val key = Regex("[^A-Za-z0-9._-]").replace(gameKey, "_")
            val live = File(user, "savestates")
            val owner = File(live, ".owner")
            val current = owner.takeIf { it.isFile }?.readText()?.trim()
            // The working set already belongs to this key, so nothing is moved and the marker is
            // left as it is.
            if (current == key) return@runCatching
            if (live.isDirectory && current != null) {
                var parked = File(user, "savestates.$current")
                if (parked.exists()) {
                    // A parked set for that owner already exists, so a timestamp suffix keeps the
                    // older one from being overwritten.
                    parked = File(user, "savestates.$current.${System.currentTimeMillis()}")
                }
                // If the move fails, stop before the marker is rewritten, so the working set keeps
                // its current owner.
                if (!live.renameTo(parked)) {
                    Log.e("RecompSaveData", "could not put $live away")
                    return@runCatching
                }
            }
            val slot = File(user, "savestates.$key")
            // This key's parked set comes back only when no working set is left. A working set
            // without a marker stays in place and is taken over.
            if (!live.exists() && slot.isDirectory) {
                slot.renameTo(live)
            }
            live.mkdirs()
            // The marker is written last, so ownership is recorded only once the set is in place.
            owner.writeText(key)
            Log.i("RecompSaveData", "savestates now belongs to $key")
        }.exceptionOrNull()?.let {
            Log.e("RecompSaveData", "per-game savestates failed: $it")
        }
        val cache = File(port, "cache")
        cache.mkdirs()
        val blob = buildString {
            appendLine("user=${user.absolutePath}")
            appendLine("cache=${cache.absolutePath}")
            if (discPath.isNotEmpty()) appendLine("disc=$discPath")
            appendLine("env.MP2_TEXTURES=${File(port, "textures").absolutePath}")
            appendLine("env.MP2_NO_DISC_DIALOG=1")
        }
        try {
            File(filesDir, "port_paths.txt").writeText(blob)
        } catch (t: Throwable) {
            // A write failure is only logged. The returned error covers just the disc image.
            Log.e(TAG, "port_paths.txt: $t")
        }
        return if (File(discPath).isFile) null else "The disc image was not found: $discPath"
    }

    private companion object {
        const val TAG = "EchoesActivity"
    }
}
