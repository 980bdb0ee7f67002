/*
 * Immutable holder of three integers: entrance, pos and area.
 */
package com.sytanex.nebulos.core.zelda3

class Hole(val entrance: Int, val pos: Int, val area: Int)
