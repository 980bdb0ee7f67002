package com.sytanex.nebulos.api.menu

/** The menu's navigation vocabulary, shared by keys, pads, sticks and taps. */
enum class MenuNav { UP, DOWN, LEFT, RIGHT, SELECT, BACK }
