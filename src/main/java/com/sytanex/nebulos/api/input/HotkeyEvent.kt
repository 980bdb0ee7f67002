package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.MenuAction

/**
 * What a pressed hotkey asks the host to do.
 */
sealed interface HotkeyEvent {
    /** Open / close the menu. */
    data object ToggleMenu : HotkeyEvent

    /** Run [action]. */
    data class Run(val action: MenuAction) : HotkeyEvent

    /** Release a previously run [action]. */
    data class Release(val action: MenuAction) : HotkeyEvent
}
