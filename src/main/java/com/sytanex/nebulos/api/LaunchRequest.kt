/*
 * romPath, romUri and system have no defaults, and the rest default to false or null.
 */
package com.sytanex.nebulos.api

data class LaunchRequest(
    val romPath: String,
    val romUri: String?,
    val system: System,
    val resumeState: Boolean = false,
    val subCoreId: String? = null,
    val gameId: String? = null,
)
