package com.sytanex.nebulos.api.ui

/**
 * Single-slot notice queue. The newest message replaces any in-flight
 * one rather than stacking.
 *
 * The caller owns the clock: pass a millisecond timestamp to [post] and
 * [current]; [NoticeSlot] never reads the clock itself.
 *
 * [durationFor] gives a default duration per kind (`1` → 3500 ms;
 * everything else → 2200 ms).
 */
class NoticeSlot {
    /**
     * One in-flight notice.
     * @property untilMs absolute time at which [current] stops returning this notice.
     */
    data class Notice(val text: String, val untilMs: Long)

    /** The current notice, or `null` if none is active. */
    private var cur: Notice? = null

    /**
     * Post a new notice with trimmed [text], replacing any current one.
     * [durationMs] is clamped to [MIN_MS, MAX_MS]. [nowMs] is the
     * caller's timestamp.
     */
    fun post(text: String, nowMs: Long, durationMs: Long = DEFAULT_MS): Notice {
        // Example: 100 becomes 800 and 60_000 becomes 10_000; untilMs is nowMs plus the clamped
        // value.
        val d = durationMs.coerceIn(MIN_MS, MAX_MS)
        // The stored notice and the returned one are the same object; any earlier notice is
        // dropped at once.
        return Notice(text.trim(), nowMs + d).also { cur = it }
    }

    /**
     * The notice that should currently be visible at [nowMs], or
     * `null` if none is active. Expired notices are cleared as a side
     * effect.
     */
    fun current(nowMs: Long): Notice? {
        // Expiry is exclusive: at nowMs == untilMs the notice is already gone.
        val c = cur?.takeIf { nowMs < it.untilMs }
        if (c == null) cur = null
        return c
    }

    /** Drop whatever's queued. */
    fun clear() { cur = null }

    /**
     * durationFor values fall inside MIN_MS..MAX_MS, so post keeps them unchanged.
     */
    companion object {
        /** Floor on notice lifetime, in ms. */
        const val MIN_MS: Long = 800

        /** Ceiling on notice lifetime, in ms. */
        const val MAX_MS: Long = 10_000

        /** Default duration when the caller doesn't override, in ms. */
        const val DEFAULT_MS: Long = 2200

        /**
         * Default duration by [kind]: `kind == 1` → 3500 ms;
         * anything else → 2200 ms.
         */
        fun durationFor(kind: Int): Long = if (kind == 1) 3500 else 2200
    }
}
