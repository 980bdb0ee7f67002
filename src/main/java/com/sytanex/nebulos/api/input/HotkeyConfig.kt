package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.Pad

/**
 * Button combos bound to each hotkey action.
 */
data class HotkeyConfig(
    val combos: Map<HotkeyAction, List<Set<Pad>>>,
) {
    /** Returns a copy with [action] bound to [list]. */
    fun with(action: HotkeyAction, list: List<Set<Pad>>): HotkeyConfig =
        HotkeyConfig(
            if (combos.isEmpty()) mapOf(action to list)
            else combos + (action to list),
        )

    companion object {
        /** Bare BACK opens the menu by default. */
        val BACK_ONLY: Set<Pad> = setOf(Pad.BACK)

        /** Former open-menu defaults, kept only so they can be migrated to [BACK_ONLY]. */
        private val LEGACY_HOME_ONLY: Set<Pad> = setOf(Pad.HOME)

        private val LEGACY_DEFAULT_OPEN: Set<Set<Pad>> =
            setOf(LEGACY_HOME_ONLY, setOf(Pad.SELECT, Pad.START))

        // Every action has an entry; an empty list means unbound.
        val DEFAULT = HotkeyConfig(
            mapOf(
                HotkeyAction.OPEN_MENU to listOf(BACK_ONLY),
                HotkeyAction.SAVE_STATE to emptyList(),
                HotkeyAction.LOAD_STATE to emptyList(),
                HotkeyAction.CLOSE_GAME to emptyList(),
                HotkeyAction.FAST_FORWARD to emptyList(),
            ),
        )

        /** Human label for a combo, pads in declaration order. */
        fun comboLabel(set: Set<Pad>): String =
            set.sortedBy { it.ordinal }.joinToString(" + ") { it.name.replace('_', ' ') }

        /**
         * Rewrites the legacy open-menu defaults to bare BACK. Otherwise drops
         * bare HOME and bare BACK entries, removes duplicates and appends
         * [BACK_ONLY].
         */
        internal fun normalizeOpenMenu(list: List<Set<Pad>>): List<Set<Pad>> {
            // Set comparison ignores order and repeats, so [SELECT+START, HOME, HOME] also becomes
            // [BACK].
            if (list.toSet() == LEGACY_DEFAULT_OPEN) return listOf(BACK_ONLY)
            // BACK_ONLY is always present exactly once and last. [BACK, SELECT+START, BACK] gives
            // [SELECT+START, BACK]; an empty list gives [BACK].
            return list.filterNot { it == LEGACY_HOME_ONLY || it == BACK_ONLY }.distinct() + listOf(BACK_ONLY)
        }
    }
}
