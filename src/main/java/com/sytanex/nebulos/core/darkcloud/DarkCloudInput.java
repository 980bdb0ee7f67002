/*
 * Maps a Pad to an integer button code for this core by delegating to PadCodeMapper, passing a
 * null result through unchanged.
 */
package com.sytanex.nebulos.core.darkcloud;

import com.sytanex.nebulos.api.Pad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.PadCodeMapper;

public final class DarkCloudInput {

    public static final DarkCloudInput INSTANCE = new DarkCloudInput();

    private DarkCloudInput() {}

    @Nullable
    public final Integer button(@NotNull Pad pad) {
        return PadCodeMapper.map(pad);
    }
}
