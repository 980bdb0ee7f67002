/*
 * Gives the host tests a real Activity. onCreate builds a RecordingSession for the rom extra and
 * installs NebulosCoreHost over it for SNES. Key events, pause and destroy then go through the
 * returned hooks. RecordingSession logs every call the host makes into calls, which the tests read
 * to see what the host did.
 */
package com.sytanex.nebulos.api

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import com.sytanex.nebulos.api.menu.CoreSessionBase
import java.io.File

/** A core-like Activity for the tests: installs the host over a [RecordingSession]. */
class CoreTestActivity : Activity() {
    lateinit var session: RecordingSession
    lateinit var hooks: NebulosCoreHost.Hooks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        // The intent must carry a rom extra; without it the !! throws during creation.
        session = RecordingSession(this, intent.getStringExtra("rom")!!)
        hooks = NebulosCoreHost.install(this, session, System.SNES)
        // Posting to the decor view delays onGameReady until the main looper runs, after creation
        // has finished.
        window.decorView.post { hooks.onGameReady() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent) = hooks.dispatchKey(event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent) = hooks.dispatchKey(event)

    override fun onPause() {
        // The host hears of the pause before the Activity's own pause handling runs.
        hooks.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        hooks.onDestroy()
        super.onDestroy()
    }
}

/** The smallest session: file states through [CoreSessionBase], every call recorded. */
class RecordingSession(context: Context, rom: String) : CoreSessionBase(context, "test", rom), FastForwardSupport {
    /**
     * The list is synchronized because the host may record from its worker thread while a test
     * reads it on the main thread.
     */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Tests set this to false to make fast forward unavailable.
     */
    var fastForward = true

    override fun getFastForwardAvailable() = fastForward

    override fun writeState(slot: Int, file: File): Boolean {
        calls += "save $slot"
        // Writes a real file so the saved slot exists on disk; readState reads nothing back.
        file.writeText("state")
        return true
    }

    override fun readState(slot: Int, file: File): Boolean {
        calls += "load $slot"
        return true
    }

    override fun setFastForward(enabled: Boolean): Boolean {
        calls += "ff $enabled"
        return true
    }

    override fun pause() { calls += "pause" }
    override fun resume() { calls += "resume" }
    override fun injectButton(pad: Pad, pressed: Boolean) { calls += "button $pad $pressed" }
    override fun injectAxis(pad: Pad, value: Float) { calls += "axis $pad $value" }
    override fun close() { calls += "close" }
}
