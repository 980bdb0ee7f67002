/*
 * Turns raw key presses and signed axis values into pad output changes under the current
 * InputProfile. onKey and onAxis record a strength per physical control in src. recompute then
 * gathers every control bound to each affected pad, takes the strongest, and compares the result
 * with the last value kept in out. Only pads whose output really moved come back as PadEvents, and
 * out changes only when an event is produced, so it mirrors what callers have been told.
 */
package com.sytanex.nebulos.api.input;

import android.view.MotionEvent;

import com.sytanex.nebulos.api.Pad;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import unnamed.CollectionSizes;
import kotlin.ranges.RangesKt;

/**
 * Folds raw key/axis events into pad-level outputs.
 *
 * Several physical controls can drive one pad, so every control keeps its own
 * source strength and a pad only turns off when its last driving control lets go.
 *
 * Feed it raw key and axis events:
 *
 *   List<PadEvent> events = mapper.onKey(keycode, press);
 *   List<PadEvent> events = mapper.onAxis(MotionEvent.AXIS_X, 0.8f);
 *
 * Both return the net pad transitions, or an empty list when no output moved.
 * Unbound controls produce nothing.
 */
public final class PadMapper {

    /**
     * Strength per physical control, always above 0 and at most 1. Released or zeroed controls are
     * removed rather than stored as 0, so a missing entry means rest.
     */
    private final HashMap<PhysicalControl, Float> src = new HashMap<>();
    private final EnumMap<Pad, Float> out = new EnumMap<>(Pad.class);

    private InputProfile profile;

    public PadMapper(InputProfile profile) {
        this.profile = profile;
    }

    public InputProfile getProfile() {
        return profile;
    }

    /** True if this keyCode is bound under the current profile. */
    public boolean handlesKey(int keyCode) {
        return profile.getBindings().containsKey(PhysicalControl.Companion.key(keyCode));
    }

    /** A key went down or up. Returns the pad transitions it caused. */
    public List<PadEvent> onKey(int keyCode, boolean press) {
        PhysicalControl ctrl = PhysicalControl.Companion.key(keyCode);
        Pad pad = profile.getBindings().get(ctrl);
        // An unbound key returns here before src is touched, so it can never hold a pad down
        // later.
        if (pad == null) return CollectionsKt.emptyList();
        // A digital key is a full press.
        if (press) src.put(ctrl, 1f); else src.remove(ctrl);
        return recompute(CollectionsKt.listOf(new Pad[]{pad}));
    }

    /**
     * One axis moved. Splits the signed value by sign: the negative part drives
     * the `-1` control, the positive part the `+1` control.
     */
    public List<PadEvent> onAxis(int axisCode, float value) {
        ArrayList<Pad> touched = new ArrayList<>(2);
        // Both signs are always updated. When a stick crosses centre from -0.6 to +0.6, the -1
        // control is cleared in the same call instead of staying held.
        for (int sign : new int[]{-1, 1}) {
            PhysicalControl ctrl = PhysicalControl.Companion.axis(axisCode, sign);
            // Raw strength toward this pad, before deadzone. The value is
            // signed, so keep only the component pointing this way.
            float toward = sign < 0 ? Math.max(0f, -value) : Math.max(0f, value);
            float s = shape(axisCode, toward);
            // Strengths are stored even for unbound controls, but only bound pads are added to
            // touched, so an unbound axis yields no events.
            if (s > 0f) src.put(ctrl, s); else src.remove(ctrl);
            Pad pad = profile.getBindings().get(ctrl);
            if (pad != null) touched.add(pad);
        }
        return recompute(touched);
    }

    // Recomputes the output of each touched pad from its sources and returns the ones that changed.
    private List<PadEvent> recompute(List<Pad> pads) {
        ArrayList<PadEvent> changes = new ArrayList<>(2);
        // One axis can bind both signs to the same pad, so the list goes through CollectionsKt.distinct
        // and that pad is evaluated and reported once.
        for (Pad pad : CollectionsKt.distinct(pads)) {
            // Strength from the strongest source driving this pad.
            float strength = 0f;
            // Every control bound to this pad counts, not just the one that moved. Releasing one
            // of two keys on the same pad leaves it at 1 while the other is still held.
            List<PhysicalControl> sources = profile.getPadSources().get(pad);
            if (sources != null) {
                for (PhysicalControl ctrl : sources) {
                    Float s = src.get(ctrl);
                    strength = Math.max(strength, s != null ? s : 0f);
                }
            }
            Float prevValue = out.get(pad);
            float prev = prevValue != null ? prevValue : 0f;

            float next;
            if (InputProfileKt.isStick(pad) || InputProfileKt.isTrigger(pad)) {
                // Analog pads pass the strength through, but anything under 0.005 snaps to 0.
                next = strength < 0.005f ? 0f : strength;
            } else {
                // Buttons use two thresholds: a held button stays on down to the release
                // threshold, while a released one needs the press threshold. With press 0.5 and
                // release 0.3, a strength of 0.4 keeps a held button on but does not press a
                // released one.
                if (prev > 0f) {
                    next = strength >= profile.getReleaseThreshold() ? 1f : 0f;
                } else {
                    next = strength >= profile.getPressThreshold() ? 1f : 0f;
                }
            }
            // Only emit real movement.
            boolean changed = Math.abs(next - prev) > 0.004f || (next == 0f) != (prev == 0f);
            // Moves of 0.004 or less are dropped, e.g. a stick going from 0.500 to 0.503. The zero
            // check makes any move to or from rest report even when it is that small.
            if (!changed) continue;

            if (next == 0f) out.remove(pad); else out.put(pad, next);
            changes.add(new PadEvent(pad, next));
        }
        return changes;
    }

    // Applies the axis's deadzone and rescales the rest to 0..1.
    private float shape(int axisCode, float strength) {
        float dz;
        switch (axisCode) {
            case MotionEvent.AXIS_LTRIGGER:
            case MotionEvent.AXIS_RTRIGGER:
            case MotionEvent.AXIS_GAS:
            case MotionEvent.AXIS_BRAKE:
                dz = profile.getTriggerDeadzone();
                break;
            case MotionEvent.AXIS_HAT_X:
            case MotionEvent.AXIS_HAT_Y:
                dz = 0f; // already digital
                break;
            default:
                dz = profile.getStickDeadzone();
                break;
        }
        // With a stick deadzone of 0.2, strength 0.15 returns 0, strength 0.6 returns (0.6 - 0.2)
        // / 0.8 = 0.5, and 1.0 returns 1.
        if (strength <= dz) return 0f;
        return RangesKt.coerceIn((strength - dz) / (1f - dz), 0f, 1f);
    }

    /**
     * Clear output and drop the sources: every held pad goes neutral. Only the
     * pads that actually changed are returned.
     */
    public List<PadEvent> releaseAll() {
        // Sources are cleared first, so a key still physically held does not count again until it
        // is pressed anew.
        src.clear();
        ArrayList<Map.Entry<Pad, Float>> held = new ArrayList<>();
        for (Map.Entry<Pad, Float> entry : out.entrySet()) {
            Float value = entry.getValue();
            if (value != null && value == 0f) continue;
            held.add(entry);
        }
        ArrayList<PadEvent> events = new ArrayList<>(CollectionSizes.collectionSizeOrDefault(held, 10));
        for (Map.Entry<Pad, Float> entry : held) {
            events.add(new PadEvent(entry.getKey(), 0f));
        }
        out.clear();
        return events;
    }

    /** Switch mappings, releasing held inputs first so nothing sticks. */
    public List<PadEvent> setProfile(InputProfile next) {
        // releaseAll runs while the old profile is still set, so no control carries its strength
        // into the new bindings.
        List<PadEvent> released = releaseAll();
        profile = next;
        return released;
    }
}
