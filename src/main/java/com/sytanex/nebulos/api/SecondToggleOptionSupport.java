package com.sytanex.nebulos.api;

import androidx.annotation.NonNull;

public interface SecondToggleOptionSupport {
    @NonNull
    String getSecondToggleLabel();

    /** Whether the second toggle is available. Defaults to available. */
    default boolean getSecondToggleAvailable() {
        // Defaults to true; override it to report the second toggle unavailable.
        return true;
    }

    boolean secondToggleValue();

    boolean secondToggle();

    public static final class DefaultImpls {
    }
}
