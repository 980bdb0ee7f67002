package com.sytanex.nebulos.api.ui;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * What the overlay's error panel committed.
 */
public enum ErrorResult {
    /** Hide the error panel and carry on */
    DISMISS,
    /** End the session */
    CLOSE_GAME;
    /**
     * Built once from values(), so getEntries always returns the same instance.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.entriesOf(values());
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
