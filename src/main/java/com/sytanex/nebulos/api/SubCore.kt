package com.sytanex.nebulos.api

/** A variant of a core that the launcher can pick for a game; its id travels in LaunchRequest.subCoreId. */
data class SubCore(val id: String, val displayName: String)
