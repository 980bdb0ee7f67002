/*
 * Keeps a one-step undo for a save slot file and an optional associated file, using sibling files
 * with .prev and .bak suffixes. Callers run prepare before writing and commit after it, then undo
 * later. prepare copies the current files to .prev, a successful commit turns .prev into .bak, and
 * undo copies .bak back over the live files.
 */
package com.sytanex.nebulos.api.menu;

import java.io.File;

import kotlin.io.FilesKt;
import unnamed.HashUtil;

public final class StateBackup {
    private final File siblingFile(File file, String ext) {
        // Builds the sibling path in the same directory as file, from its name and ext.
        return new File(file.getParentFile(), HashUtil.concat(file.getName(), ext));
    }

    public final boolean canUndo(File slot) {
        slot.getClass();
        return this.siblingFile(slot, ".bak").exists();
    }

    public final void prepare(File slot, File assoc) {
        slot.getClass();
        
        // Old .prev copies are removed first, so a save into an empty slot leaves nothing for
        // commit to promote.
        this.siblingFile(slot, ".prev").delete();
        if (assoc != null) {
            this.siblingFile(assoc, ".prev").delete();
        }
        
        // The associated file is copied only when the slot itself exists.
        if (slot.exists()) {
            FilesKt.copyTo(slot, this.siblingFile(slot, ".prev"), true, 8192);
            if (assoc != null && assoc.exists()) {
                FilesKt.copyTo(assoc, this.siblingFile(assoc, ".prev"), true, 8192);
            }
        }
    }

    public final void commit(File slot, File assoc, boolean succeeded) {
        slot.getClass();
        File prev = this.siblingFile(slot, ".prev");
        File bak = this.siblingFile(slot, ".bak");
        File assocPrev = assoc != null ? this.siblingFile(assoc, ".prev") : null;
        File assocBak = assoc != null ? this.siblingFile(assoc, ".bak") : null;
        // On success the old .bak is dropped and this save's .prev takes its place. If the slot
        // was new there is no .prev, so undo is no longer possible.
        if (succeeded) {
            bak.delete();
            if (assocBak != null) assocBak.delete();
            
            if (prev.exists()) {
                prev.renameTo(bak);
            }
            
            if (assocPrev != null && assocPrev.exists()) {
                assocBak.getClass();
                assocPrev.renameTo(assocBak);
            }
        } else {
            // On failure the earlier .bak is kept, so undo still restores the state from before
            // the last good save.
            prev.delete();
            if (assocPrev != null) assocPrev.delete();
        }
    }

    public final boolean undo(File slot, File assoc) {
        slot.getClass();
        File bak = this.siblingFile(slot, ".bak");
        if (!bak.exists()) return false;

        Object str = null;
        
        try {
            FilesKt.copyTo(bak, slot, true, 8192);
            bak.delete();
            
            if (assoc != null) {
                File assocBak = this.siblingFile(assoc, ".bak");
                if (assocBak.exists()) {
                    FilesKt.copyTo(assocBak, assoc, true, 8192);
                    assocBak.delete();
                } else {
                    // With no associated backup, the associated file is deleted so it does not
                    // pair with the restored slot.
                    assoc.delete();
                }
            }
            str = true;
        } catch (Throwable ignored) {
            str = false;
        }
        return (boolean) str;
    }

    public static final StateBackup INSTANCE = new StateBackup();

    private StateBackup() {}

    public static final int $stable = 0;
}
