package com.sytanex.nebulos.api.menu

import android.app.Activity
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.Pad
import com.sytanex.nebulos.api.input.DeviceInfo
import com.sytanex.nebulos.api.input.InputRouter
import com.sytanex.nebulos.api.input.MappingStore
import com.sytanex.nebulos.api.input.PrefsKeyValueStore
import com.sytanex.nebulos.api.input.RebindSession
import com.sytanex.nebulos.api.input.RebindState

/**
 * The mapping rows of a menu without a router: the every-system layer of the stored mappings,
 * bound from the events the menu hands over.
 */
class PrefsMappingBackend(activity: Activity) : MappingBackend {
    private val store = MappingStore(PrefsKeyValueStore(activity))

    private fun device(event: android.view.InputEvent? = null): DeviceInfo =
        event?.device?.let(DeviceInfo::from) ?: DeviceInfo.connected().firstOrNull() ?: DeviceInfo("")

    override val liveCapture: Boolean get() = false
    override val pads: List<Pad> get() = MappingStore.MAPPABLE_PADS

    override fun describe(pad: Pad): String =
        store.rows(device(), null).firstOrNull { it.pad == pad }?.label ?: "Unbound"

    override fun resetToDefaults() = store.reset(device(), null)

    override fun beginCapture(pad: Pad, onDone: (Boolean) -> Unit) {}

    override fun cancelCapture() {}

    override fun bind(pad: Pad, event: KeyEvent): Boolean {
        val session = RebindSession(store, device(event), null)
        session.listen(pad)
        session.offerKey(event.keyCode, true)
        return session.state is RebindState.Captured
    }

    override fun bind(pad: Pad, event: MotionEvent): Boolean {
        val session = RebindSession(store, device(event), null)
        session.listen(pad)
        for (axis in InputRouter.CAPTURE_AXES) {
            session.offerAxis(axis, event.getAxisValue(axis))
            if (session.state is RebindState.Captured) return true
        }
        return false
    }
}
