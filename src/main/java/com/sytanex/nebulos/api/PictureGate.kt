package com.sytanex.nebulos.api

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Keeps the loading screen up until the game draws: [ready] is asked once a frame (at
 * [targetFps]); once it answers true the picture gets [latchFrames] ms to settle, then [onShown]
 * runs on the main thread. Nothing runs once the Activity is gone.
 */
object PictureGate {
    fun hold(
        activity: Activity,
        hooks: NebulosCoreHost.Hooks,
        latchFrames: Long,
        ready: () -> Boolean,
        targetFps: Int,
        onShown: () -> Unit,
    ) {
        val main = Handler(Looper.getMainLooper())
        val frameMs = 1000L / targetFps.coerceIn(1, 1000)
        val poll = object : Runnable {
            override fun run() {
                if (activity.isDestroyed) return
                if (!ready()) {
                    main.postDelayed(this, frameMs)
                    return
                }
                main.postDelayed({ if (!activity.isDestroyed) onShown() }, latchFrames)
            }
        }
        main.post(poll)
    }
}
