package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.MenuAction
import com.sytanex.nebulos.api.Pad

/**
 * Watches the held pads for the combos of [config]. The press that completes a combo fires its
 * action; the combo's other pads are taken back from the core, and the combo's pads stay
 * swallowed until they are released. A released FAST_FORWARD combo reports [HotkeyEvent.Release].
 */
class HotkeyManager(var config: HotkeyConfig) {

    /** What one pad change did. */
    class Result(val event: HotkeyEvent?, val toRelease: Collection<Pad>, val swallow: Boolean)

    private val held = LinkedHashSet<Pad>()
    // Pads of fired combos, swallowed until released.
    private val taken = HashSet<Pad>()
    private var holding: HotkeyAction? = null

    fun onPad(pad: Pad, pressed: Boolean): Result {
        if (!pressed) {
            held -= pad
            if (!taken.remove(pad)) return NONE
            val hold = holding
            if (hold != null && taken.isEmpty()) {
                holding = null
                return Result(HotkeyEvent.Release(menuAction(hold)), emptyList(), true)
            }
            return Result(null, emptyList(), true)
        }
        if (!held.add(pad)) return Result(null, emptyList(), pad in taken)
        // The largest combo this press completes wins, so SELECT+START beats START alone.
        var best: Pair<HotkeyAction, Set<Pad>>? = null
        for ((action, combos) in config.combos) for (combo in combos) {
            if (pad in combo && held.containsAll(combo) && combo.size > (best?.second?.size ?: 0)) best = action to combo
        }
        val (action, combo) = best ?: return Result(null, emptyList(), pad in taken)
        val release = combo.filter { it != pad && it !in taken }
        taken += combo
        val event = when (action) {
            HotkeyAction.OPEN_MENU -> HotkeyEvent.ToggleMenu
            else -> HotkeyEvent.Run(menuAction(action))
        }
        if (action == HotkeyAction.FAST_FORWARD) holding = action
        return Result(event, release, true)
    }

    fun reset() {
        held.clear()
        taken.clear()
        holding = null
    }

    private companion object {
        val NONE = Result(null, emptyList(), false)

        fun menuAction(action: HotkeyAction): MenuAction = when (action) {
            HotkeyAction.OPEN_MENU -> MenuAction.SET_HOTKEYS
            HotkeyAction.SAVE_STATE -> MenuAction.SAVE_STATE
            HotkeyAction.LOAD_STATE -> MenuAction.LOAD_STATE
            HotkeyAction.CLOSE_GAME -> MenuAction.CLOSE_GAME
            HotkeyAction.FAST_FORWARD -> MenuAction.FAST_FORWARD
        }
    }
}
