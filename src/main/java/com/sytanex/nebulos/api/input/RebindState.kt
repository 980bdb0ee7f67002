package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.Pad

/** Where a [RebindSession] stands. */
sealed interface RebindState {
    data object Idle : RebindState

    /** Waiting for the next press to bind to [target]. */
    data class Listening(val target: Pad) : RebindState

    /** [control] now drives [target]; the mapping is saved. */
    data class Captured(val target: Pad, val control: PhysicalControl) : RebindState

    data object Cancelled : RebindState
}
