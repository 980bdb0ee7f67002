package com.sytanex.nebulos.api.ui

/**
 * Loading-timeline state machine. Call [start] when loading begins,
 * [noteProgress] on each progress report and [signalReady] once the
 * page is ready; [alpha] and [phase] give the overlay state for the
 * current time.
 *
 * @property maxMs watchdog budget — the overlay force-fades this long
 *   after the last progress report.
 * @property minShowMs floor — once ready, the fade starts no earlier
 *   than this long after [start].
 * @property fadeMs fade-out duration once the overlay starts hiding.
 */
class LoadingTimeline(
    val maxMs: Long = UiOptions.DEFAULT_TIMEOUT_MS,
    val minShowMs: Long = UiOptions.DEFAULT_MIN_MS,
    val fadeMs: Long = 350,
) {
    /** Current rendered state. */
    enum class Phase { SHOWING, FADING, GONE }

    private var lastActivity: Long = 0L
    private var startedAt: Long = 0L
    /**
     * -1 means not ready; every check tests < 0 or >= 0, so a ready time of 0 counts as ready.
     */
    private var readyAt: Long = -1L

    /** Begin the timeline. Call once when load kicks off. */
    fun start(nowMs: Long) {
        startedAt = nowMs
        lastActivity = nowMs
        readyAt = -1L
    }

    /**
     * Record a progress report. Pushes the watchdog forward as long as
     * the timeline hasn't been signalled ready.
     */
    fun noteProgress(nowMs: Long) {
        // Reports after ready are ignored; the ready branch of fadeStart no longer reads
        // lastActivity.
        if (readyAt < 0) lastActivity = nowMs
    }

    /** Mark the page ready at [nowMs]; only the first call counts. */
    fun signalReady(nowMs: Long) {
        // Later calls are dropped so the fade time never moves once set.
        if (readyAt < 0) {
            // If the watchdog has already started the fade, keep that fade time.
            val fs = fadeStart(nowMs)
            readyAt = if (fs != Long.MAX_VALUE) fs else nowMs
        }
    }

    /**
     * The time at which the fade begins: once ready, the later of the
     * ready time and the min-show floor; otherwise the watchdog time once
     * [nowMs] has reached it. `Long.MAX_VALUE` until the fade is scheduled.
     */
    fun fadeStart(nowMs: Long): Long = when {
        // Example: minShowMs 700; ready at 200 starts the fade at 700, while ready at 1500 starts
        // it at 1500.
        readyAt >= 0 -> maxOf(readyAt, startedAt + minShowMs)
        else -> {
            // The total window is capped even while reports keep arriving. Example: maxMs 90_000,
            // a report at 300_000 gives min(390_000, 360_000) = 360_000.
            val watchdog = minOf(lastActivity + maxMs, startedAt + maxMs * HARD_CAP_FACTOR)
            // The watchdog time is returned only once reached, so a report before then can still
            // push it out.
            if (nowMs >= watchdog) watchdog else Long.MAX_VALUE
        }
    }

    /**
     * Current `[0f, 1f]` overlay opacity at [nowMs]: `1f` until the fade
     * starts, then falling linearly to `0f` over [fadeMs].
     */
    fun alpha(nowMs: Long): Float {
        val fs = fadeStart(nowMs)
        if (fs == Long.MAX_VALUE || nowMs <= fs) return 1f
        // Example: fadeMs 350, 175 ms into the fade gives alpha 0.5.
        val raw = 1f - ((nowMs - fs).toFloat() / fadeMs)
        return raw.coerceIn(0f, 1f)
    }

    /**
     * Whether loading has gone on for at least [slowAfterMs] without a
     * ready signal.
     */
    fun isSlow(nowMs: Long, slowAfterMs: Long = SLOW_AFTER_MS): Boolean =
        readyAt < 0 && nowMs - startedAt >= slowAfterMs

    /** Current [Phase]. */
    fun phase(nowMs: Long): Phase {
        val fs = fadeStart(nowMs)
        return when {
            fs == Long.MAX_VALUE || nowMs < fs -> Phase.SHOWING
            // GONE starts exactly when alpha reaches 0f.
            nowMs >= fs + fadeMs -> Phase.GONE
            else -> Phase.FADING
        }
    }

    /** TRUE once [signalReady] has been called since the last [start]. */
    fun isReady(): Boolean = readyAt >= 0

    /**
     * Watchdog tripped with no ready signal — the overlay force-fades at
     * the [maxMs] budget or at the hard cap, whichever comes first.
     */
    fun timedOut(nowMs: Long): Boolean = readyAt < 0 && fadeStart(nowMs) != Long.MAX_VALUE

    companion object {
        /**
         * Multiplier on [maxMs] for the absolute upper bound on the
         * total loading window, so progress reports can never keep the
         * overlay up forever.
         */
        const val HARD_CAP_FACTOR: Int = 4

        /** Default threshold (45 s) past which [isSlow] trips. */
        const val SLOW_AFTER_MS: Long = 45_000
    }
}
