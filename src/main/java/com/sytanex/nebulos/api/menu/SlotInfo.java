/*
 * An immutable record of one save slot: its number, whether it exists, a timestamp in milliseconds
 * and an optional thumbnail bitmap.
 */
package com.sytanex.nebulos.api.menu;

import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SlotInfo {
    public final boolean getExists() {
        return this.exists;
    }

    private final int slot;

    public final int getSlot() {
        return this.slot;
    }

    private final boolean exists;
    private final long timestampMs;

    public final long getTimestampMs() {
        return this.timestampMs;
    }

    private final Bitmap thumbnail;

    public final Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public SlotInfo(int slot, boolean exists, long timestampMs, Bitmap thumbnail) {
        this.slot = slot;
        this.exists = exists;
        this.timestampMs = timestampMs;
        this.thumbnail = thumbnail;
    }

    public static final int $stable = 8;

    /**
     * The mask picks defaults. Bit 4 sets timestampMs to 0 and bit 8 sets thumbnail to null, so
     * mask 12 yields SlotInfo(slot, exists, 0L, null).
     */
    public SlotInfo(int slot, boolean exists, long timestampMs, Bitmap thumbnail, int mask, DefaultConstructorMarker marker) {
        this(slot, exists, (mask & 4) != 0 ? 0L : timestampMs, (mask & 8) != 0 ? null : thumbnail);
    }
}
