package com.sytanex.nebulos.api;

import androidx.annotation.NonNull;

public interface OptionCycleSupport {
    @NonNull
    String getOptionLabel();

    /** Whether this option is available on the running title. Defaults to available. */
    default boolean getOptionAvailable() {
        return true;
    }

    @NonNull
    String optionValue();

    boolean cycleOption();

    default boolean cycleOptionBack() {
        // The default does nothing and returns false; implementers override it to cycle backward.
        return false;
    }

    public static final class DefaultImpls {
    }

}
