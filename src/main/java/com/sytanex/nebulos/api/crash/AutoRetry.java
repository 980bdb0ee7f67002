package com.sytanex.nebulos.api.crash;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/*
  Decides whether a game that ran out of memory soon after it started is
  launched again instead of being reported.
 */
public final class AutoRetry {

    /** The exit reason that is worth a retry. */
    public static final String OUT_OF_MEMORY = "Out of memory";

    /** How soon after the start the exit has to come. */
    public static final long START_WINDOW_MS = 20_000L;

    /** How long after a retry of the same process no further retry is made. */
    public static final long COOLDOWN_MS = 120_000L;

    /** The single instance through which the retry decision is made. */
    public static final AutoRetry INSTANCE = new AutoRetry();

    private AutoRetry() {
    }

    /** True when the exit was out of memory inside the start window and no recent retry covers it. */
    public final boolean shouldRetry(@Nullable String reason, long startedAt, @Nullable Long endedAt,
                                     @NotNull String process, @Nullable String processHadRetry,
                                     long retriedAt, long crashedAt) {
        if (!Intrinsics.areEqual(reason, OUT_OF_MEMORY) || endedAt == null) return false;
        long elapsed = endedAt - startedAt;
        if (elapsed < 0 || elapsed > START_WINDOW_MS) return false;
        long sinceRetry = crashedAt - retriedAt;
        if (process.equals(processHadRetry) && sinceRetry >= 0 && sinceRetry < COOLDOWN_MS) return false;
        return true;
    }
}
