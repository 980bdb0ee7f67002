package com.sytanex.nebulos.api.menu

import com.sytanex.nebulos.api.MenuAction

/** What the menu's hotkey rows read and change. */
interface HotkeyBackend {
    /** True when the backend hears the combo itself ([beginCapture]); else the menu feeds [assign]. */
    val liveCapture: Boolean

    /** One Hot row each. */
    val actions: List<MenuAction>

    /** A row title other than the action's own, or null. */
    fun title(a: MenuAction): String?

    fun describe(a: MenuAction): String

    fun resetToDefaults()

    /** Bind the combo of these key codes to [a]. */
    fun assign(a: MenuAction, keyCodes: Set<Int>)

    fun clear(a: MenuAction)

    /** Capture the next combo for [a]; [onDone] gets true once set, false when cancelled. */
    fun beginCapture(a: MenuAction, onDone: (Boolean) -> Unit)

    fun cancelCapture()
}
