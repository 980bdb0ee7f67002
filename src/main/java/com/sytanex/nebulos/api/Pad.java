/*
 * Enumerates the emulated pad buttons, including a d-pad and four directions for each of LS and
 * RS; getEntries returns them in this declaration order.
 */
package com.sytanex.nebulos.api;

import androidx.annotation.NonNull;

import unnamed.Comparators;
import kotlin.enums.EnumEntries;

/**
 * Emulated Pad Button
 */
public enum Pad {
    A,
    B,
    X,
    Y,
    L1,
    R1,
    L2,
    R2,
    L3,
    R3,
    START,
    SELECT,
    DPAD_UP,
    DPAD_DOWN,
    DPAD_LEFT,
    DPAD_RIGHT,
    LS_UP,
    LS_DOWN,
    LS_LEFT,
    LS_RIGHT,
    RS_UP,
    RS_DOWN,
    RS_LEFT,
    RS_RIGHT,
    HOME,
    BACK;

    @NonNull
    public static EnumEntries<Pad> getEntries() {
        return $ENTRIES;
    }

    /**
     * Built once from values().
     */
    private static final EnumEntries $ENTRIES = Comparators.enumEntries(values());
}
