/*
 * Pairs a pad with its bound controls; the label joins their labels with slashes, or reads
 * Unbound.
 */
package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.Pad

data class MappingRow(val pad: Pad, val controls: List<PhysicalControl>) {
    val label: String get() = if (controls.isEmpty()) "Unbound" else controls.joinToString(" / ") { it.label() }
}
