package com.sytanex.nebulos.api

import android.app.Activity
import android.content.Context
import android.os.PowerManager

/**
 * Performance hints for a running game: sustained-performance mode while it runs, and the
 * display refresh rate nearest its target frame rate once it shows.
 */
class PerfHints(private val activity: Activity, system: System) {
    @Volatile private var targetFps = 0
    @Volatile private var ready = false

    fun start() = activity.runOnUiThread {
        val power = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (power?.isSustainedPerformanceModeSupported == true) activity.window.setSustainedPerformanceMode(true)
    }

    fun gameReady() {
        ready = true
        apply()
    }

    /** The game's frame rate (10..240); applied once the game shows. */
    fun setTargetFps(hz: Int) {
        targetFps = hz
        if (ready) apply()
    }

    fun stop() = activity.runOnUiThread {
        activity.window.setSustainedPerformanceMode(false)
    }

    private fun apply() = activity.runOnUiThread {
        val hz = targetFps
        if (hz <= 0) return@runOnUiThread
        val window = activity.window
        window.attributes = window.attributes.apply { preferredRefreshRate = hz.toFloat() }
    }
}
