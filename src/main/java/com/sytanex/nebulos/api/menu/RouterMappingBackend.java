/*
 * Adapts the InputRouter's mapping store to the menu's MappingBackend. The menu can list mappable
 * pads, show each pad's current binding, rebind pads and reset bindings, optionally scoped to one
 * system. Work targets the router's last device, else the first connected one, else a blank
 * placeholder. Live rebinding goes through the router's own rebind flow. The two bind overloads
 * instead run a throwaway RebindSession over a single KeyEvent or MotionEvent and report whether
 * it captured.
 */
package com.sytanex.nebulos.api.menu;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.input.DeviceInfo;
import com.sytanex.nebulos.api.input.InputRouter;
import com.sytanex.nebulos.api.input.MappingRow;
import com.sytanex.nebulos.api.input.MappingStore;
import com.sytanex.nebulos.api.input.RebindSession;
import com.sytanex.nebulos.api.input.RebindState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class RouterMappingBackend implements MappingBackend {

    private final InputRouter router;
    private final com.sytanex.nebulos.api.System system;

    private MappingStore getStore() {
        return this.router.getMappings();
    }

    /**
     * Never returns null: a failure listing connected devices is treated as having none, which
     * ends in a blank DeviceInfo.
     */
    public final DeviceInfo device$nebulos_api() {
        DeviceInfo deviceInfo = this.router.getLastDevice();
        if (deviceInfo == null) {
            try {
                deviceInfo = CollectionsKt.firstOrNull(DeviceInfo.Companion.connected());
            } catch (Throwable ignored) {
                deviceInfo = null;
            }
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfo("", 0, 0, "", -1, "", "");
            }
        }
        return deviceInfo;
    }

    private final List<Pad> pads = MappingStore.Companion.getMAPPABLE_PADS();

    @Override
    public boolean getLiveCapture() {
        return true;
    }

    @Override
    public List<Pad> getPads() {
        return this.pads;
    }

    @Override
    public String describe(Pad pad) {
        pad.getClass();
        DeviceInfo device = this.device$nebulos_api();
        String label = null;
        // Takes the first row for this device and system whose pad matches. A missing row or a
        // null label gives "Unbound".
        Iterable<MappingRow> rows = this.getStore().rows(device, this.system);

        MappingRow mappingRow = null;
        for (MappingRow row : rows) {
            if (row.getPad() == pad) {
                mappingRow = row;
                break;
            }
        }
        if (mappingRow != null) label = mappingRow.getLabel();
        String string = label;
        return string == null ? "Unbound" : string;
    }

    @Override
    public void resetToDefaults() {
        // Resets every known device, not only the current one: the last device comes first, then
        // all connected ones.
        DeviceInfo deviceInfo = this.router.getLastDevice();
        List exAnimData = CollectionsKt.emptyList();
        List list = deviceInfo != null ? CollectionsKt.listOf(deviceInfo) : exAnimData;
        Iterable connected;
        try {
            connected = DeviceInfo.Companion.connected();
        } catch (Throwable ex) {
            connected = exAnimData;
        }
        List combined = CollectionsKt.plus(list, connected);
        // Keep only the first device for each key.
        HashSet seenKeys = new HashSet();
        ArrayList arrayList = new ArrayList();
        int index = 0;
        int size = combined.size();
        while (index < size) {
            Object item = combined.get(index);
            ++index;
            // Because the last device heads the combined list, it wins over a connected entry with
            // the same key. For example, [A, A', B], where A and A' share a key, becomes [A, B].
            if (!seenKeys.add(((DeviceInfo)item).getKey())) continue;
            arrayList.add(item);
        }
        // When no device is known at all, the blank placeholder is reset so the call still acts on
        // something.
        List devices = arrayList.isEmpty() ? CollectionsKt.listOf(this.device$nebulos_api()) : arrayList;
        Iterator iterator = devices.iterator();
        while (iterator.hasNext()) {
            DeviceInfo device;
            device = (DeviceInfo)iterator.next();
            // Resets the device's mapping for a null system and, when this backend is scoped to a
            // system, its per-system mapping as well.
            this.getStore().reset(device, null);
            if (this.system == null) continue;
            this.getStore().reset(device, this.system);
        }
    }

    @Override
    public void beginCapture(Pad binding, Function1 sendComplete) {
        binding.getClass();
        // The router reports rebind state changes; only Captured and Cancelled reach sendComplete,
        // as true and false.
        this.router.beginRebind(binding, this.system, (Function1) it -> beginCapture$lambda$0(sendComplete, (RebindState) it));
    }

    @Override
    public void cancelCapture() {
        this.router.cancelRebind();
    }

    @Override
    public boolean bind(Pad pad, KeyEvent event) {
        event.getClass();
        InputDevice inputDevice = event.getDevice();
        // Prefers the device that produced the event, so the binding lands on the controller that
        // was pressed. Otherwise it falls back to the shared device choice.
        DeviceInfo deviceInfo = inputDevice != null ? DeviceInfo.Companion.from(inputDevice) : null;
        DeviceInfo device = deviceInfo != null ? deviceInfo : this.device$nebulos_api();
        RebindSession session = new RebindSession(this.getStore(), device, this.system);
        session.listen(pad);
        // The session is armed for the pad and fed one key-down; the result is true only if that
        // single offer captured.
        session.offerKey(event.getKeyCode(), true);
        return session.getState() instanceof RebindState.Captured;
    }

    @Override
    public boolean bind(Pad pad, MotionEvent event) {
        event.getClass();
        // Motion that does not come from a joystick source is rejected before any session is made.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == 0) {
            return false;
        }
        InputDevice inputDevice = event.getDevice();
        DeviceInfo deviceInfo = inputDevice != null ? DeviceInfo.Companion.from(inputDevice) : null;
        DeviceInfo device = deviceInfo != null ? deviceInfo : this.device$nebulos_api();
        RebindSession session = new RebindSession(this.getStore(), device, this.system);
        session.listen(pad);
        boolean bl = false;

        // Offers each capture axis's current value in order and stops at the first one that leads
        // to capture; returns false if none does.
        for (int axis : InputRouter.Companion.getCAPTURE_AXES$nebulos_api()) {
            session.offerAxis(axis, event.getAxisValue(axis));
            if (!(session.getState() instanceof RebindState.Captured)) continue;
            bl = true;
            break;
        }
        return bl;
    }


    public RouterMappingBackend(InputRouter router, com.sytanex.nebulos.api.System system) {
        this.router = router;
        this.system = system;
    }

    /** Applies to every system. */
    public RouterMappingBackend(InputRouter router) {
        this(router, null);
    }

    /**
     * Bit 2 of mask replaces the given system with null, which gives the same result as the
     * one-argument constructor.
     */
    public RouterMappingBackend(InputRouter router, com.sytanex.nebulos.api.System system, int mask, DefaultConstructorMarker marker) {
        this(router, (mask & 2) != 0 ? null : system);
    }

    public static final int $stable = InputRouter.$stable;

    /**
     * Any other state is ignored and leaves the callback uncalled.
     */
    private static final Unit beginCapture$lambda$0(Function1 callback, RebindState state) {
        state.getClass();
        if (state instanceof RebindState.Captured) {
            callback.invoke(true);
        } else if (state.equals(RebindState.Cancelled.INSTANCE)) {
            callback.invoke(false);
        }
        return Unit.INSTANCE;
    }
}
