package com.sytanex.nebulos.api.menu

/** A session whose core can boot straight into a saved state; the host then skips its auto-load. */
interface NativeBootState {
    val bootedIntoState: Boolean
}
