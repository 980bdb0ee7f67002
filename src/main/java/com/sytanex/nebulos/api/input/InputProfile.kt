package com.sytanex.nebulos.api.input

import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.Pad

/**
 * A named controller profile mapping raw physical controls to the menu's [Pad]s.
 */
data class InputProfile(
    val id: String,
    val displayName: String,
    val bindings: Map<PhysicalControl, Pad>,
    /** Per-kind thresholds / deadzones. */
    val stickDeadzone: Float = 0.2f,
    val triggerDeadzone: Float = 0.05f,
    val pressThreshold: Float = 0.5f,
    val releaseThreshold: Float = 0.35f,
) {
    /** The codes of all bound axis controls. */
    val axes: Set<Int> by lazy {
        // The two directions of one axis share a code, so each axis appears once.
        bindings.keys.filter { it.isAxis }.map { it.code }.toSet()
    }

    /** Inverse index: which controls fire each [Pad]. */
    val padSources: Map<Pad, List<PhysicalControl>> by lazy {
        // A Pad can have several sources; L2, for example, comes from KEYCODE_BUTTON_L2,
        // AXIS_LTRIGGER and AXIS_BRAKE. Pads with no binding are absent from the map.
        bindings.entries.groupBy({ it.value }, { it.key })
    }

    /**
     * A copy with [overrides] layered on top: each entry rebinds that control to its [Pad] or unbinds it
     * when the value is null. The id / label / thresholds are unchanged.
     */
    fun withOverrides(overrides: Map<PhysicalControl, Pad?>): InputProfile {
        // Returns the same instance, so any lazies it has already computed are reused.
        if (overrides.isEmpty()) return this
        // Edits go to a copy, so this profile's bindings stay unchanged.
        val merged = bindings.toMutableMap()
        overrides.forEach { (control, pad) ->
            if (pad == null) merged.remove(control) else merged[control] = pad
        }
        // copy() builds a new instance, so the lazy axes and padSources are recomputed from the
        // merged bindings.
        return copy(bindings = merged)
    }

    companion object {
        /**
         * Build the shared control -> [Pad] map for a controller, with the face buttons laid out per
         * [layout]. The right stick reads Z/RZ by default, or RX/RY when [rightStickAlt] is set.
         * The D-pad is both a set of keys and the HAT X/Y axes; both map to [Pad.DPAD_*].
         */
        fun standard(
            id: String,
            displayName: String,
            layout: FaceLayout = FaceLayout.XBOX,
            rightStickAlt: Boolean = false,
            stickDeadzone: Float = 0.2f,
        ): InputProfile {
            val m = mutableMapOf<PhysicalControl, Pad>()
            fun key(code: Int, pad: Pad) { m[PhysicalControl.key(code)] = pad }
            fun axis(code: Int, direction: Int, pad: Pad) {
                m[PhysicalControl.axis(code, direction)] = pad
            }

            // Face buttons in the order A, B, X, Y keycodes; [layout] decides which Pad each names.
            val (south, east, west, north) = when (layout) {
                FaceLayout.XBOX, FaceLayout.LABELED -> listOf(Pad.A, Pad.B, Pad.X, Pad.Y)
                // Nintendo and PlayStation swap the pairs, so KEYCODE_BUTTON_A becomes Pad.B and
                // KEYCODE_BUTTON_X becomes Pad.Y.
                FaceLayout.NINTENDO, FaceLayout.PLAYSTATION -> listOf(Pad.B, Pad.A, Pad.Y, Pad.X)
            }
            key(KeyEvent.KEYCODE_BUTTON_A, south)
            key(KeyEvent.KEYCODE_BUTTON_B, east)
            key(KeyEvent.KEYCODE_BUTTON_X, west)
            key(KeyEvent.KEYCODE_BUTTON_Y, north)
            key(KeyEvent.KEYCODE_BUTTON_L1, Pad.L1)
            key(KeyEvent.KEYCODE_BUTTON_R1, Pad.R1)
            key(KeyEvent.KEYCODE_BUTTON_L2, Pad.L2)
            key(KeyEvent.KEYCODE_BUTTON_R2, Pad.R2)
            key(KeyEvent.KEYCODE_BUTTON_THUMBL, Pad.L3)
            key(KeyEvent.KEYCODE_BUTTON_THUMBR, Pad.R3)
            key(KeyEvent.KEYCODE_BUTTON_START, Pad.START)
            key(KeyEvent.KEYCODE_BUTTON_SELECT, Pad.SELECT)
            key(KeyEvent.KEYCODE_BUTTON_MODE, Pad.HOME)
            key(KeyEvent.KEYCODE_HOME, Pad.HOME) // The Android HOME key also maps to HOME.
            key(KeyEvent.KEYCODE_BACK, Pad.BACK)

            // D-pad: both the D-pad keys and the HAT X/Y axes drive the Pad.DPAD_* bits.
            key(KeyEvent.KEYCODE_DPAD_UP, Pad.DPAD_UP)
            key(KeyEvent.KEYCODE_DPAD_DOWN, Pad.DPAD_DOWN)
            key(KeyEvent.KEYCODE_DPAD_LEFT, Pad.DPAD_LEFT)
            key(KeyEvent.KEYCODE_DPAD_RIGHT, Pad.DPAD_RIGHT)
            axis(MotionEvent.AXIS_HAT_X, -1, Pad.DPAD_LEFT)
            axis(MotionEvent.AXIS_HAT_X, +1, Pad.DPAD_RIGHT)
            axis(MotionEvent.AXIS_HAT_Y, -1, Pad.DPAD_UP) // HAT Y negative = up.
            axis(MotionEvent.AXIS_HAT_Y, +1, Pad.DPAD_DOWN)

            val (lx, ly) = MotionEvent.AXIS_X to MotionEvent.AXIS_Y
            val (rx, ry) = if (rightStickAlt) {
                MotionEvent.AXIS_RX to MotionEvent.AXIS_RY
            } else {
                MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ
            }
            axis(lx, -1, Pad.LS_LEFT); axis(lx, +1, Pad.LS_RIGHT)
            axis(ly, -1, Pad.LS_UP); axis(ly, +1, Pad.LS_DOWN)
            axis(rx, -1, Pad.RS_LEFT); axis(rx, +1, Pad.RS_RIGHT)
            axis(ry, -1, Pad.RS_UP); axis(ry, +1, Pad.RS_DOWN)

            // Either trigger axis, or the trigger key, drives the same Pad; only the positive
            // direction is bound.
            axis(MotionEvent.AXIS_LTRIGGER, +1, Pad.L2)
            axis(MotionEvent.AXIS_BRAKE, +1, Pad.L2)
            axis(MotionEvent.AXIS_RTRIGGER, +1, Pad.R2)
            axis(MotionEvent.AXIS_GAS, +1, Pad.R2)

            // Only stickDeadzone is passed through; the trigger deadzone and the press and release
            // thresholds keep their defaults.
            return InputProfile(id, displayName, m, stickDeadzone = stickDeadzone)
        }
    }
}

/** A stick direction: the router sends these as axes. */
val Pad.isStick: Boolean get() = name.startsWith("LS_") || name.startsWith("RS_")

/** An analog trigger: sent as an axis plus a digital press at half travel. */
val Pad.isTrigger: Boolean get() = this == Pad.L2 || this == Pad.R2
