package com.sytanex.nebulos.api.menu

import android.content.Context
import com.sytanex.nebulos.api.CoreSession
import com.sytanex.nebulos.api.save.SaveRoot
import java.io.File
import unnamed.noteSaveIndex

/**
 * A session whose save states are files: slot N is `slotN` in the game's folder under
 * [SaveRoot.statesDir], written and read by the core through [writeState] / [readState].
 * It gives the menu its slot info and the undo of the last save ([StateBackup]).
 */
abstract class CoreSessionBase(
    val context: Context,
    /** The core's save folder name ([SaveRoot.coreFolder]). */
    private val coreId: String,
    /** The game's path or id; [SaveRoot.gameKey] turns it into the save folder name. */
    private val romKey: String,
) : CoreSession, StateSlotProvider, StateUndoSupport {

    /** Write the running game's state to [file]. */
    abstract fun writeState(slot: Int, file: File): Boolean

    /** Load the state in [file] into the running game. */
    abstract fun readState(slot: Int, file: File): Boolean

    fun slotFile(slot: Int): File = File(stateDir(context, coreId, romKey), "slot$slot")

    /** The picture a core keeps beside slot N's state. */
    fun thumbnailPath(slot: Int): File = File(stateDir(context, coreId, romKey), "slot$slot.png")

    /** A saved state is also the game's resume point and its line in the launcher's save index. */
    override fun saveState(slot: Int): Boolean = writeState(slot, slotFile(slot)).also { saved ->
        if (saved) {
            ResumePoint.INSTANCE.set(context, coreId, romKey)
            noteSaveIndex(context, romKey, "slot$slot")
        }
    }

    override fun loadState(slot: Int): Boolean {
        val file = slotFile(slot)
        return file.isFile && readState(slot, file)
    }

    override fun slotInfo(slot: Int): SlotInfo {
        val file = slotFile(slot)
        val exists = file.isFile && file.length() > 0
        return SlotInfo(slot, exists, if (exists) file.lastModified() else 0L, null)
    }

    override fun prepareUndo(bank: Int) = StateBackup.INSTANCE.prepare(slotFile(bank), null)

    override fun commitUndo(bank: Int, saveSucceeded: Boolean) =
        StateBackup.INSTANCE.commit(slotFile(bank), null, saveSucceeded)

    override fun undoSave(bank: Int): Boolean = StateBackup.INSTANCE.undo(slotFile(bank), null)

    override fun canUndoSave(bank: Int): Boolean = StateBackup.INSTANCE.canUndo(slotFile(bank))

    companion object {
        /** The folder of [coreId]'s states for the game [romKey]. */
        fun stateDir(context: Context, coreId: String, romKey: String): File =
            SaveRoot.statesDir(context, coreId, SaveRoot.gameKey(context, romKey))
    }
}
