package com.sytanex.nebulos.api.menu

import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.Pad

/** What the menu's "Change Controller Mapping" rows read and change. */
interface MappingBackend {
    /** True when the backend hears the controller itself ([beginCapture]); else the menu feeds [bind]. */
    val liveCapture: Boolean

    /** One Bind row each. */
    val pads: List<Pad>

    fun describe(pad: Pad): String

    fun resetToDefaults()

    /** Bind the next press to [pad]; [onDone] gets true once bound, false when cancelled. */
    fun beginCapture(pad: Pad, onDone: (Boolean) -> Unit)

    fun cancelCapture()

    fun bind(pad: Pad, event: KeyEvent): Boolean

    fun bind(pad: Pad, event: MotionEvent): Boolean
}
