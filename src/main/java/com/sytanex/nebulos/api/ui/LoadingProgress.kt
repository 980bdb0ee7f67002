package com.sytanex.nebulos.api.ui

/**
 * Loading progress snapshot.
 *
 * @property fraction clamped overall readiness in `[0f, 1f]`, or `null`
 *   when the fraction is unknown.
 * @property text a phase label, or `null` for no label.
 *
 * Built via [of] so callers never hand-roll the clamp.
 */
data class LoadingProgress(val fraction: Float?, val text: String?) {
    /**
     * of maps NaN to null itself because coerceIn leaves NaN unchanged. Example: of(1.4f, " ")
     * gives fraction 1f and text null.
     */
    companion object {
        /**
         * Clamps [fraction] to `[0f, 1f]`; a `NaN` fraction is treated
         * as unknown (`null`). A blank or absent [text] is normalized
         * to `null`.
         */
        fun of(fraction: Float, text: String? = null): LoadingProgress =
            LoadingProgress(
                fraction = if (fraction.isNaN()) null
                           else fraction.coerceIn(0f, 1f),
                text = text?.takeIf { it.isNotBlank() },
            )
    }
}
