/*
 * Declares one lookup that returns a SlotInfo for a slot number.
 */
package com.sytanex.nebulos.api.menu;

public interface StateSlotProvider {
    public SlotInfo slotInfo(int slot);
}
