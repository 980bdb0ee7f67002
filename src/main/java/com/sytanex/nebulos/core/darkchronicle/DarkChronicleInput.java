/*
 * Maps a Pad to an integer button code for this core by delegating to PadCodeMapper; a null result
 * means no code and is returned unchanged.
 */
package com.sytanex.nebulos.core.darkchronicle;

import com.sytanex.nebulos.api.Pad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.PadCodeMapper;

public final class DarkChronicleInput {

    public static final DarkChronicleInput INSTANCE = new DarkChronicleInput();

    private DarkChronicleInput() {}

    @Nullable
    public final Integer button(@NotNull Pad pad) {
        return PadCodeMapper.map(pad);
    }
}
