/*
 * Declares four per-bank operations: prepare, commit, undo and check undo of a save.
 */
package com.sytanex.nebulos.api.menu;

public interface StateUndoSupport {
    public void prepareUndo(int bank);
    public void commitUndo(int bank, boolean saveSucceeded);
    public boolean undoSave(int bank);
    public boolean canUndoSave(int bank);
}
