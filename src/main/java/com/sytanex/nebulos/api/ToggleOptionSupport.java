package com.sytanex.nebulos.api;

import org.jetbrains.annotations.NotNull;

/** An option that can be switched on and off. */
public interface ToggleOptionSupport {

    /** Whether the toggle can be used. */
    default boolean getToggleAvailable() {
        return true;
    }

    @NotNull
    String getToggleLabel();

    boolean toggleValue();

    boolean toggle();
}
