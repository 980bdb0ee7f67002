/*
 * Names the four PlayStation face buttons and maps emulated pad buttons onto them through
 * Companion.of; every other Pad value maps to null.
 */
package com.sytanex.nebulos.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.Comparators;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;

public enum PsFace {
    CIRCLE,
    CROSS,
    TRIANGLE,
    SQUARE;

    public static final Companion Companion = new Companion(null);

    @NonNull
    public static EnumEntries<PsFace> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this overload only delegates to the private constructor
         * and is what builds the Companion field.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /** The PlayStation face button a [button] represents, or null for a non-face input. */
        @Nullable
        public static PsFace of(@NonNull final Pad button) {
            // Fixed pairing A to CIRCLE, B to CROSS, X to TRIANGLE, Y to SQUARE; callers must
            // handle null for any other Pad, such as START or DPAD_UP.
            switch (button) {
                case A:
                    return PsFace.CIRCLE;
                case B:
                    return PsFace.CROSS;
                case X:
                    return PsFace.TRIANGLE;
                case Y:
                    return PsFace.SQUARE;
                default:
                    return null; // not a face button
            }
        }
    }

    private static final EnumEntries $ENTRIES = Comparators.enumEntries(values());
}
