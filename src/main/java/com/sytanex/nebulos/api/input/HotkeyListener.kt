package com.sytanex.nebulos.api.input

/** Receives the hotkeys the [InputRouter] recognises. */
fun interface HotkeyListener {
    fun onHotkey(event: HotkeyEvent)
}
