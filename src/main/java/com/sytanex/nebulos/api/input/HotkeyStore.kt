package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.Pad

/**
 * The user's hotkeys in [store]: one entry per action, its combos joined by "|" and the pads
 * of a combo by "+". An action with no entry keeps its [HotkeyConfig.DEFAULT] combos.
 */
class HotkeyStore(private val store: KeyValueStore) {

    /** Bumps on every change, so the router reloads its config. */
    @Volatile var revision: Int = 0
        private set

    fun load(): HotkeyConfig {
        val combos = LinkedHashMap(HotkeyConfig.DEFAULT.combos)
        for (action in HotkeyAction.values()) {
            val text = store.get(KEY + action.name) ?: continue
            combos[action] = text.split('|').filter { it.isNotEmpty() }.map { combo ->
                combo.split('+').mapNotNull { runCatching { Pad.valueOf(it) }.getOrNull() }.toSet()
            }.filter { it.isNotEmpty() }
        }
        combos[HotkeyAction.OPEN_MENU] = HotkeyConfig.normalizeOpenMenu(combos[HotkeyAction.OPEN_MENU].orEmpty())
        return HotkeyConfig(combos)
    }

    fun save(config: HotkeyConfig) {
        for ((action, list) in config.combos) {
            store.put(KEY + action.name, list.joinToString("|") { combo -> combo.joinToString("+") { it.name } })
        }
        revision++
    }

    /** Back to [HotkeyConfig.DEFAULT]. */
    fun reset() {
        for (action in HotkeyAction.values()) store.remove(KEY + action.name)
        revision++
    }

    private companion object {
        const val KEY = "hotkey."
    }
}
