package com.sytanex.nebulos.api.ui

/**
 * UI options:
 *
 *  - **[title]** — optional title.
 *  - **[loadingScreen]** — whether to show the loading screen.
 *  - **[loadingTimeoutMs]** — watchdog timeout for loading.
 *  - **[minLoadingMs]** — minimum time the loading screen stays up.
 *  - **[slowHint]** — whether to allow a "still working" hint.
 */
data class UiOptions @JvmOverloads constructor(
    val title: String? = null,
    val loadingScreen: Boolean = true,
    val loadingTimeoutMs: Long = DEFAULT_TIMEOUT_MS,
    val minLoadingMs: Long = DEFAULT_MIN_MS,
    val slowHint: Boolean = true,
) {
    /**
     * These defaults also seed LoadingTimeline; with HARD_CAP_FACTOR 4, a 90 s timeout caps
     * loading at 360 s.
     */
    companion object {
        /** 90 s. */
        const val DEFAULT_TIMEOUT_MS: Long = 90_000

        /** 700 ms. */
        const val DEFAULT_MIN_MS: Long = 700
    }
}
