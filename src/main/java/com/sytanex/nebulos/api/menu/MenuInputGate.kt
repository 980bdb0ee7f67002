package com.sytanex.nebulos.api.menu

/** Told when the menu opens and closes, so game input can stand aside meanwhile. */
interface MenuInputGate {
    fun setMenuOpen(open: Boolean)
}

/** The gate of a menu that has no router behind it. */
object NoopMenuInputGate : MenuInputGate {
    override fun setMenuOpen(open: Boolean) {}
}
