package com.sytanex.nebulos.api.menu

import com.sytanex.nebulos.api.CoreSession

/** [CoreSession.saveState], keeping the slot's previous state for undo when the session can. */
fun CoreSession.saveStateKeepingUndo(slot: Int): Boolean {
    val undo = this as? StateUndoSupport ?: return saveState(slot)
    undo.prepareUndo(slot)
    var ok = false
    try {
        ok = saveState(slot)
    } finally {
        undo.commitUndo(slot, ok)
    }
    return ok
}
