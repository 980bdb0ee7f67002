/*
 * One mapped pad value; any positive value counts as pressed.
 */
package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.Pad

data class PadEvent(val pad: Pad, val value: Float) { val pressed: Boolean get() = value > 0f }
