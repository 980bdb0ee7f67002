/*
 * Lists the in-game menu actions in declaration order; getEntries hands back one entries object,
 * built from values() when the class loads.
 */
package com.sytanex.nebulos.api;

import androidx.annotation.NonNull;

import unnamed.Comparators;
import kotlin.enums.EnumEntries;

public enum MenuAction {
    CLOSE_GAME,
    CHANGE_CONTROLLER_MAPPING,
    SAVE_STATE,
    LOAD_STATE,
    SET_HOTKEYS,
    FAST_FORWARD;

    @NonNull
    public static EnumEntries<MenuAction> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = Comparators.enumEntries(values());
}
