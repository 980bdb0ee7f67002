package com.sytanex.nebulos.api.input

/** What a hotkey combo does (see [HotkeyConfig]). */
enum class HotkeyAction { OPEN_MENU, SAVE_STATE, LOAD_STATE, CLOSE_GAME, FAST_FORWARD }
