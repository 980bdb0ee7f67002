/*
 * Captures the next key or strong axis push as the new binding for one pad and saves it through
 * MappingStore for the given device and system. listen enters Listening; there, offerKey and
 * offerAxis consume events and either cancel or call capture, which writes the mapping and then
 * enters Captured. Every change goes through setState, which calls onState synchronously. Outside
 * Listening both offer methods return false.
 */
package com.sytanex.nebulos.api.input;

import android.view.KeyEvent;

import com.sytanex.nebulos.api.Pad;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Interactive capture: wait until the user presses something, then bind it.
 * Feed it raw events and it turns the first one into a mapping.
 */
public final class RebindSession {

    // An axis counts as a capture once it crosses this.
    public static final float CAPTURE_THRESHOLD = 0.7f;

    public static final Companion Companion = new Companion();

    private final MappingStore store;
    private final DeviceInfo device;
    private final com.sytanex.nebulos.api.System system;
    private final Function1<RebindState, Unit> onState;

    private RebindState state = RebindState.Idle.INSTANCE;

    public RebindSession(
            MappingStore store,
            DeviceInfo device,
            com.sytanex.nebulos.api.System system,
            Function1<RebindState, Unit> onState) {
        this.store = store;
        this.device = device;
        this.system = system;
        this.onState = onState;
    }
    
    public RebindSession(
            MappingStore store,
            DeviceInfo device,
            com.sytanex.nebulos.api.System system) {
        // Without a listener, state changes are only visible through getState.
        this(store, device, system, next -> Unit.INSTANCE);
    }

    public DeviceInfo getDevice() { return device; }

    public RebindState getState() { return state; }

    public com.sytanex.nebulos.api.System getSystem() { return system; }

    public static final class Companion {
        private Companion() {}
    }

    /**
     * State is set before the callback, so getState inside onState already returns next.
     */
    private void setState(RebindState next) {
        this.state = next;
        onState.invoke(next);
    }

    /** Start listening for [target]. The next input press is taken as this pad. */
    public void listen(Pad target) { setState(new RebindState.Listening(target)); }

    /**
     * Stop the session. While listening this records a [RebindState.Cancelled].
     * A no-op otherwise, and it cannot walk a committed [RebindState.Captured]
     * back: that mapping is already saved.
     */
    public void cancel() {
        // From Idle, Captured or Cancelled nothing happens and onState is not called.
        if (state instanceof RebindState.Listening) setState(RebindState.Cancelled.INSTANCE);
    }

    /**
     * Offer a raw key. Returns true if it was consumed, false when not listening,
     * so the caller knows whether to swallow it.
     */
    public boolean offerKey(int keyCode, boolean press) {
        RebindState cur = state;
        if (!(cur instanceof RebindState.Listening)) return false;
        // A release is consumed but never captured, so a key already down when listen ran cannot
        // bind on its way up.
        if (!press) return true; // swallow the release, we are capturing

        if (keyCode == KeyEvent.KEYCODE_BACK) { setState(RebindState.Cancelled.INSTANCE); return true; }
        if (keyCode == KeyEvent.KEYCODE_HOME) return true; // HOME is swallowed, never bound

        capture(((RebindState.Listening) cur).getTarget(), PhysicalControl.Companion.key(keyCode));
        return true;
    }

    /**
     * Offer a raw axis. Returns true if it was consumed, false when not
     * listening. A press past the threshold is taken as [target], sign tells
     * which side of the stick.
     */
    public boolean offerAxis(int axisCode, float value) {
        RebindState cur = state;
        if (!(cur instanceof RebindState.Listening)) return false;
        // Below the threshold the event is still consumed: -0.5 does nothing, -0.75 binds
        // axis(axisCode, -1), and exactly 0.7 also captures.
        if (Math.abs(value) >= CAPTURE_THRESHOLD) {
            capture(((RebindState.Listening) cur).getTarget(), PhysicalControl.Companion.axis(axisCode, value < 0 ? -1 : +1));
        }
        return true;
    }

    private void capture(Pad target, PhysicalControl control) {
        // The mapping is saved before state turns Captured, so a listener reacting to Captured
        // sees it stored. After this, offers return false until listen is called again.
        store.rebind(device, system, target, control);
        setState(new RebindState.Captured(target, control));
    }
}
