package com.sytanex.nebulos.api.menu

import android.app.Activity
import com.sytanex.nebulos.api.MenuAction
import com.sytanex.nebulos.api.input.DeviceInfo
import com.sytanex.nebulos.api.input.HotkeyAction
import com.sytanex.nebulos.api.input.HotkeyConfig
import com.sytanex.nebulos.api.input.HotkeyStore
import com.sytanex.nebulos.api.input.MappingStore
import com.sytanex.nebulos.api.input.PhysicalControl
import com.sytanex.nebulos.api.input.PrefsKeyValueStore

/**
 * The hotkey rows of a menu without a router: the stored hotkeys, set from the key combos the
 * menu captures.
 */
class PrefsHotkeyBackend(activity: Activity) : HotkeyBackend {
    private val prefs = PrefsKeyValueStore(activity)
    private val store = HotkeyStore(prefs)
    private val mappings = MappingStore(prefs)

    private fun map(a: MenuAction): HotkeyAction? = when (a) {
        MenuAction.SET_HOTKEYS -> HotkeyAction.OPEN_MENU
        MenuAction.SAVE_STATE -> HotkeyAction.SAVE_STATE
        MenuAction.LOAD_STATE -> HotkeyAction.LOAD_STATE
        MenuAction.CLOSE_GAME -> HotkeyAction.CLOSE_GAME
        MenuAction.FAST_FORWARD -> HotkeyAction.FAST_FORWARD
        else -> null
    }

    override val liveCapture: Boolean get() = false
    override val actions: List<MenuAction> = listOf(
        MenuAction.SET_HOTKEYS, MenuAction.SAVE_STATE, MenuAction.LOAD_STATE,
        MenuAction.FAST_FORWARD, MenuAction.CLOSE_GAME,
    )

    override fun title(a: MenuAction): String? = if (a == MenuAction.SET_HOTKEYS) "Open Menu" else null

    override fun describe(a: MenuAction): String {
        val action = map(a) ?: return "-"
        val combos = store.load().combos[action].orEmpty()
        return if (combos.isEmpty()) "Unset" else combos.joinToString(" / ") { HotkeyConfig.comboLabel(it) }
    }

    override fun resetToDefaults() = store.reset()

    override fun assign(a: MenuAction, keyCodes: Set<Int>) {
        val action = map(a) ?: return
        val device = DeviceInfo.connected().firstOrNull() ?: DeviceInfo("")
        val bindings = mappings.resolve(device, null).bindings
        val combo = keyCodes.mapNotNull { bindings[PhysicalControl.key(it)] }.toSet()
        if (combo.isEmpty()) return
        store.save(store.load().with(action, listOf(combo)))
    }

    override fun clear(a: MenuAction) {
        val action = map(a) ?: return
        store.save(store.load().with(action, emptyList()))
    }

    override fun beginCapture(a: MenuAction, onDone: (Boolean) -> Unit) {}

    override fun cancelCapture() {}
}
