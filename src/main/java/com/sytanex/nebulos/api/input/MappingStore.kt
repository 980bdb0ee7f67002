package com.sytanex.nebulos.api.input

import com.sytanex.nebulos.api.Pad
import com.sytanex.nebulos.api.System

/**
 * The user's controller overrides, per device model ([DeviceInfo.key]): one layer for every
 * system and one per system on top of it, each stored in [store] as "control=PAD" entries
 * (an empty PAD unbinds the control).
 */
class MappingStore(private val store: KeyValueStore) {

    /** Bumps on every change, so holders of a resolved profile know to resolve again. */
    @Volatile var revision: Int = 0
        private set

    private fun layerKey(info: DeviceInfo, system: System?) =
        if (system == null) "map.${info.key}" else "map.${info.key}.${system.name}"

    private fun layer(info: DeviceInfo, system: System?): Map<PhysicalControl, Pad?> {
        val out = LinkedHashMap<PhysicalControl, Pad?>()
        val text = store.get(layerKey(info, system)) ?: return out
        for (entry in text.split(';')) {
            val control = PhysicalControl.parse(entry.substringBefore('=')) ?: continue
            val pad = entry.substringAfter('=', "")
            out[control] = if (pad.isEmpty()) null else runCatching { Pad.valueOf(pad) }.getOrNull() ?: continue
        }
        return out
    }

    /** The built-in profile of [info] with the every-system layer and [system]'s layer on top. */
    fun resolve(info: DeviceInfo, system: System?): InputProfile {
        val base = DeviceProfiles.forDevice(info).withOverrides(layer(info, null))
        return if (system == null) base else base.withOverrides(layer(info, system))
    }

    /** One row per [MAPPABLE_PADS] entry with the controls that drive it. */
    fun rows(info: DeviceInfo, system: System?): List<MappingRow> {
        val sources = resolve(info, system).padSources
        return MAPPABLE_PADS.map { MappingRow(it, sources[it].orEmpty()) }
    }

    /**
     * Makes [control] drive [pad]. The pad's other controls of the same kind (keys, or axes)
     * are unbound, so the new one replaces them.
     */
    fun rebind(info: DeviceInfo, system: System?, pad: Pad, control: PhysicalControl) {
        val current = resolve(info, system)
        val layer = LinkedHashMap(layer(info, system))
        for (old in current.padSources[pad].orEmpty()) {
            if (old.isAxis == control.isAxis && old != control) layer[old] = null
        }
        layer[control] = pad
        store.put(layerKey(info, system), layer.entries.joinToString(";") { "${it.key.encode()}=${it.value?.name ?: ""}" })
        revision++
    }

    /** Drops the overrides of one layer: every system when [system] is null, else that system's. */
    fun reset(info: DeviceInfo, system: System?) {
        store.remove(layerKey(info, system))
        revision++
    }

    companion object {
        /** The pads the menu offers to rebind: every button, no stick directions, no HOME / BACK. */
        val MAPPABLE_PADS: List<Pad> = Pad.values().filter { !it.isStick && it != Pad.HOME && it != Pad.BACK }
    }
}
