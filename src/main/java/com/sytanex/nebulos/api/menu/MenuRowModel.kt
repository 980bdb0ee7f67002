package com.sytanex.nebulos.api.menu

import com.sytanex.nebulos.api.MenuAction
import com.sytanex.nebulos.api.Pad

/**
 * A row the menu draws, flattened to the plain values each row shows so the composables
 * stay pure.
 */
internal sealed interface MenuRowModel {
    /**
     * Rows that carry a value are data classes, so rows with equal values compare equal; rows
     * without one are single shared instances.
     */
    data class Top(val action: MenuAction) : MenuRowModel
    data class Slot(val slot: Int) : MenuRowModel
    data class Hot(val action: MenuAction) : MenuRowModel
    data class Bind(val pad: Pad) : MenuRowModel
    object ClearHotkey : MenuRowModel
    object Toggle : MenuRowModel
    object Toggle2 : MenuRowModel
    object Option : MenuRowModel
    object Reset : MenuRowModel
    object Undo : MenuRowModel
    data class Confirm(val yes: Boolean) : MenuRowModel
}
