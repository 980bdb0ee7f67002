package com.sytanex.nebulos.core.primehack

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StartupSettle
import com.sytanex.nebulos.core.primehack.jni.DolphinApplication
import com.sytanex.nebulos.core.primehack.jni.NativeLibrary
import com.sytanex.nebulos.core.primehack.jni.UiBridge
import com.sytanex.nebulos.core.primehack.jni.activities.EmulationActivity
import com.sytanex.nebulos.core.primehack.jni.utils.DirectoryInitialization

import java.io.File

import unnamed.readFully
import unnamed.registerReceiverCompat

/**
 * A single GameCube/Wii game run inside the NebulOS wrapper. Launched with the
 * picked ROM's path (fallback: its content URI) as an intent extra; the
 * process-global Dolphin engine is started here and driven through the
 * [EmulationActivity] superclass.
 */
class PrimeHackActivity : EmulationActivity() {

    lateinit var session: PrimeHackSession
        private set

    /** Forwarding host holding every NebulOS hook; installed in onCreate. */
    var hooks: NebulosCoreHost.Hooks? = null
        private set

    /** Gyro-to-aim controller; created in onCreate. */
    private var gyro: PrimeHackGyro? = null

    private var system = com.sytanex.nebulos.api.System.GAMECUBE
    private var readySignalled = false
    private var titleValid = false
    private var shadersDone = false
    private var shaderLogged = false
    private var shadersWaiting = false   // compile progress seen; finish not yet
    private var settleMs = 0L

    /**
     * Once the title is valid, signal [PrimeHackActivity.hooks].onGameReadyAfterPicture
     * after [delayMs], unless a shader compile is still running. A delay of 30s or
     * more no longer waits for a finished compile. Signals at most once.
     */
    private fun maybeReady(delayMs: Long) {
        if (!readySignalled && titleValid) {
            // The 30s call made from onCreate or a title change is the fallback when no compile
            // finish arrives. For example, if the title is valid and no shader work is ever
            // reported, the signal comes after 30s. If a compile finishes first, its 500ms call
            // signals instead.
            val timedOut = delayMs >= 30_000L
            window.decorView.postDelayed({
                // The flags are checked again when the callback runs, because they can change
                // during the delay. Several callbacks may be pending at once, and readySignalled
                // lets only the first one that passes signal. Any compile progress without a
                // finish blocks the signal, even after the 30s timeout.
                if (!readySignalled && !shadersWaiting && (shadersDone || timedOut)) {
                    readySignalled = true
                    Log.i("NebulosUi", "onGameReady (engine ready, waiting for picture)")
                    hooks?.onGameReadyAfterPicture(settleMs, 140)
                }
            }, delayMs)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val path = intent.getStringExtra(EXTRA_ROM_PATH)
        // Settle time for this ROM, handed to the host once the game is ready.
        settleMs = StartupSettle.forPath(path ?: "")
        val uri = intent.getStringExtra(EXTRA_ROM_URI)
        if (path == null && uri == null) {
            // Android requires super.onCreate to be called even when the activity finishes at once
            // with no ROM.
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        // Config overrides BEFORE the engine touches the config.
        PrimeHackConfig.applyEarly(this)
        ensureEngine(application)
        awaitDirectories()
        // The disc header gives the GameID and system, and is also read by
        // SunshineFps for its fps option.
        val header = readHeader(this, path, uri)
        val discGame = PrimeHackCore.INSTANCE.discGameId(header)
        // The system comes from the disc header first, then the SYSTEM extra. An unknown name
        // there is ignored, and GameCube is the last fallback.
        val sys = discGame?.second
            ?: intent.getStringExtra(EXTRA_SYSTEM)?.let {
                runCatching { com.sytanex.nebulos.api.System.valueOf(it) }.getOrNull()
            }
            ?: com.sytanex.nebulos.api.System.GAMECUBE
        system = sys
        PrimeHackConfig.apply(this, discGame?.first, sys, SunshineFps.parseDisc(header))
        // Push the settings just written into the engine; a failure here is ignored.
        runCatching { NativeLibrary.ReloadConfig() }

        // Prefer the readable file path over the content URI as Dolphin's
        // boot id; fall back to the URI only if the path can't be read.
        val bootPath = if (path != null && File(path).canRead()) path else (uri ?: path!!)
        intent.putExtra("SelectedGames", arrayOf(bootPath))

        // SelectedGames is set before super.onCreate so the boot id is already in the intent when
        // the superclass starts.
        super.onCreate(savedInstanceState)

        // The guard at the start of onCreate makes at least one of path and URI non-null here.
        session = PrimeHackSession(this, path ?: uri!!, this)
        session.gameId = discGame?.first
        hooks = NebulosCoreHost.install(this, session, sys)

        // Dolphin's notices become our notice pill, and its shader compile
        // progress drives our loader.
        UiBridge.noticeSink = { msg ->
            hooks?.notice(msg)
        }
        // Progress is handled on the UI thread, where the posted ready callbacks also read these
        // flags.
        UiBridge.shaderSink = { cur, total, finished ->
            runOnUiThread { onShaderCompile(cur, total, finished) }
        }
        // The metadata may already be valid before any title change arrives.
        if (NativeLibrary.IsGameMetadataValid()) {
            titleValid = true
            maybeReady(if (shadersDone) 500L else 30_000L)
        }
        registerDebugReceiver()
        MemWatch.INSTANCE.start { msg -> runOnUiThread { hooks?.notice(msg) } }
        // Gyro-to-aim, started only when the setting is on.
        gyro = PrimeHackGyro(this).also {
            if (PrimeHackPrefs.INSTANCE.gyroAim(this)) it.start()
        }
        if (intent.getBooleanExtra(EXTRA_RESUME_STATE, false)) {
            // Load slot 0 once the engine runs (waiting at most 60s), after a short settle.
            Thread {
                var waited = 0
                // The poll runs every 250ms, at most 240 times over 60s. Slot 0 is loaded even if
                // the engine never reports running.
                while (!NativeLibrary.IsRunning() && waited < 60_000) {
                    Thread.sleep(250)
                    waited += 250
                }
                Thread.sleep(2500)
                session.loadState(0)
            }.start()
        }
    }

    private var debugReceiver: BroadcastReceiver? = null

    override fun onPause() {
        // Persist pending shader cache diffs before the engine is released.
        ShaderCacheKeeper.flush(full = true)
        // The session is never set when onCreate finished early for lack of a ROM.
        if (::session.isInitialized) {
            gyro?.stop()
            session.releaseAll()
            hooks?.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Only when gyro aim is enabled in the settings.
        if (::session.isInitialized && PrimeHackPrefs.INSTANCE.gyroAim(this)) gyro?.start()
    }

    override fun onDestroy() {
        MemWatch.INSTANCE.stop()
        debugReceiver?.let { runCatching { unregisterReceiver(it) } }
        // The sinks are cleared so that the engine's later notices and progress reports no longer
        // reach this activity.
        UiBridge.noticeSink = null
        UiBridge.shaderSink = null
        hooks?.onDestroy()
        super.onDestroy()
        // Dolphin is process-global: end the process when the game is finished.
        if (isFinishing) Process.killProcess(Process.myPid())
    }

    /**
     * `adb shell am broadcast -a com.sytanex.nebulos.core.primehack.DEBUG --ei slot N --es cmd load` —
     * debuggable builds only: save/load slot N, close the session, toggle the
     * menu, or log a memory snapshot, through the logcat tag "PrimeHackDbg".
     */
    private fun registerDebugReceiver() {
        if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Slot 1 is used when the broadcast carries no slot extra.
                val slot = intent.getIntExtra("slot", 1)
                when (intent.getStringExtra("cmd")) {
                    "save" -> Thread { Log.i("PrimeHackDbg", "save($slot)=${session.saveState(slot)}") }.start()
                    "load" -> Thread { Log.i("PrimeHackDbg", "load($slot)=${session.loadState(slot)}") }.start()
                    "close" -> session.close()
                    "menu" -> runOnUiThread { hooks?.menu?.toggle() }
                    "mem" -> Log.i("PrimeHackDbg", "mem ${MemWatch.INSTANCE.snapshot()}")
                }
            }
        }
        debugReceiver = receiver
        registerReceiverCompat(receiver, IntentFilter("com.sytanex.nebulos.core.primehack.DEBUG"))
    }

    /**
     * The hooks get generic motion first; joystick motion they don't take is
     * swallowed once the hooks are installed.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Until the hooks are installed, all events pass straight to the superclass.
        val h = hooks ?: return super.dispatchGenericMotionEvent(event)
        if (h.dispatchMotion(event)) return true
        if ((event.source and InputDevice.SOURCE_JOYSTICK) != 0) return true
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * The hooks get key events first; gamepad/D-pad keys they don't take, other
     * than Back, are swallowed once the hooks are installed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val h = hooks ?: return super.dispatchKeyEvent(event)
        if (h.dispatchKey(event)) return true
        if ((event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_DPAD)) && event.keyCode != KeyEvent.KEYCODE_BACK) return true
        return super.dispatchKeyEvent(event)
    }

    /** Feeds Dolphin's shader compile progress into the host's loader. */
    private fun onShaderCompile(cur: Int, total: Int, finished: Boolean) {
        Log.i("NebulosUi", "shader $cur/$total finished=$finished")
        val h = hooks ?: return
        if (finished) {
            // Clearing the waiting flag lets a pending ready check pass.
            shadersWaiting = false
            shadersDone = true
            h.setLoadingText(null)
            maybeReady(500L)
            // Log the cache summary, then start the periodic flusher.
            ShaderCacheKeeper.logSummary()
            ShaderCacheKeeper.startPeriodic()
        } else {
            // The start summary is logged once per activity, not once per progress report.
            if (!shaderLogged) {
                shaderLogged = true
                // Snapshot the cache once, when compiling starts.
                ShaderCacheKeeper.logSummary("start, $total to compile")
            }
            shadersWaiting = true
            // maxOf keeps a zero total from dividing by zero. For example, 30 of 120 gives 0.25.
            h.setLoadingProgress(cur.toFloat() / maxOf(total, 1), "Compiling shaders $cur/$total")
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // MemWatch's notices go to the notice pill.
        MemWatch.INSTANCE.onTrim(level) { msg -> runOnUiThread { hooks?.notice(msg) } }
    }

    companion object {
        const val EXTRA_ROM_PATH = "com.sytanex.nebulos.core.primehack.ROM_PATH"
        const val EXTRA_ROM_URI = "com.sytanex.nebulos.core.primehack.ROM_URI"
        const val EXTRA_SYSTEM = "com.sytanex.nebulos.core.primehack.SYSTEM"
        const val EXTRA_RESUME_STATE = "com.sytanex.nebulos.core.primehack.RESUME_STATE"

        @Volatile private var engineStarted = false

        private fun awaitDirectories() {
            val deadline = SystemClock.uptimeMillis() + 60_000
            // The loop polls every 50ms. After 60s it returns without a user directory and the
            // launch carries on.
            while (SystemClock.uptimeMillis() < deadline) {
                try { DirectoryInitialization.getUserDirectory(); return } catch (_: IllegalStateException) {
                    Thread.sleep(50)
                }
            }
        }

        private fun readHeader(context: Context, path: String?, uri: String?): ByteArray {
            // At most this many bytes are read. copyOf trims the buffer to the count actually
            // read, so a short file gives a shorter header. Any failure gives an empty array, and
            // that array is still passed on to the parsers.
            val buf = ByteArray(32832)
            return try {
                val stream = when {
                    path != null && File(path).canRead() -> File(path).inputStream()
                    else -> context.contentResolver.openInputStream(Uri.parse(uri ?: path))
                } ?: return ByteArray(0)
                stream.use { buf.copyOf(it.readFully(buf)) }
            } catch (_: Throwable) { ByteArray(0) }
        }

        private fun ensureEngine(app: Application) {
            // The lock together with the volatile flag starts the engine at most once per process,
            // even across activity instances.
            synchronized(this) {
                if (engineStarted) return
                DolphinApplication.initializeForEmbedding(app)
                engineStarted = true
            }
        }
    }
    override fun onTitleChanged() {
        super.onTitleChanged()
        // The engine's metadata just validated: ready once shaders allow.
        if (hooks != null && NativeLibrary.IsGameMetadataValid()) {
            titleValid = true
            maybeReady(if (shadersDone) 500L else 30_000L)
        }
    }

    /** Toggles the host's menu. */
    override fun toggleMenu() {
        hooks?.menu?.toggle()
    }
}
