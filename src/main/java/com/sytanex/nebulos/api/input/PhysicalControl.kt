package com.sytanex.nebulos.api.input

import android.view.KeyEvent
import android.view.MotionEvent

/**
 * One physical control: a key, or one direction (-1 / +1) of an axis.
 */
data class PhysicalControl(val code: Int, val isAxis: Boolean, val direction: Int = 0) {

    /** Short label for the menu: "A", "DPAD UP", "HAT_X-". */
    fun label(): String =
        if (isAxis) MotionEvent.axisToString(code).removePrefix("AXIS_") + if (direction < 0) "-" else "+"
        else KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").removePrefix("BUTTON_").replace('_', ' ')

    /** The stored form, read back by [parse]: "k96", "a0-", "a1+". */
    fun encode(): String = if (isAxis) "a$code${if (direction < 0) "-" else "+"}" else "k$code"

    companion object {
        fun key(code: Int) = PhysicalControl(code, false)

        fun axis(code: Int, direction: Int) = PhysicalControl(code, true, if (direction < 0) -1 else 1)

        /** The control [encode] wrote, or null for anything else. */
        fun parse(text: String): PhysicalControl? = when {
            text.startsWith("k") -> text.drop(1).toIntOrNull()?.let(::key)
            text.startsWith("a") && text.length > 2 ->
                text.substring(1, text.length - 1).toIntOrNull()?.let { axis(it, if (text.endsWith("-")) -1 else 1) }
            else -> null
        }
    }
}
