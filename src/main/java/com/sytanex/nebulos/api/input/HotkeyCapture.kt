package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.Pad

/**
 * Records the combo for [action]: every pad pressed while at least one is held. When the last
 * one is released, [onDone] gets the whole set and the capture is [finished].
 */
class HotkeyCapture(val action: HotkeyAction, private val onDone: (Set<Pad>) -> Unit) {
    private val held = LinkedHashSet<Pad>()
    private val peak = LinkedHashSet<Pad>()

    var finished: Boolean = false
        private set

    fun onPad(pad: Pad, pressed: Boolean) {
        if (finished) return
        if (pressed) {
            held += pad
            peak += pad
            return
        }
        held -= pad
        // The release of a pad already down when the capture began finds nothing recorded.
        if (held.isEmpty() && peak.isNotEmpty()) {
            finished = true
            onDone(peak.toSet())
        }
    }
}
