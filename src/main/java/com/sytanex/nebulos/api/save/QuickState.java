package com.sytanex.nebulos.api.save;

import java.io.File;

/**
 * Where the quick-save baseline lives on disk, plus a cheap "is it there"
 * test backed by a tiny marker file next to it.
 */
public final class QuickState {
    public static final int $stable = 0;

    public static final QuickState INSTANCE = new QuickState();
    private QuickState() { }

    /**
     * The one slot quick-save/quick-load target inside the per-game
     * directory.
     */
    private static final String QUICK_FILE = "slot1";

    /** Tiny marker flipped after a successful quick save or load */
    public static final String MARKER = "quick.marker";

    /** The per-game quick-save directory. */
    public final File dir(File root, String coreId, String saveName) {
        // Resolves to root/states/<core folder>/<sanitized save name>. exists() and note() both
        // build on this path, so they always agree on the directory.
        return new File(root, "states/" + SaveRoot.coreFolder(coreId) + "/" + SaveRoot.sanitizeSegment(saveName));
    }

    /**
     * Cheap "is there a quick state" test. Trusts the marker, with a stat
     * fallback: a non-zero `slot1` counts even if the marker was lost.
     */
    public final boolean exists(
        File root, String coreId, String saveName
    ) {
        final File dir = dir(root, coreId, saveName);
        // The marker alone answers true, even when slot1 is missing or empty.
        if (new File(dir, MARKER).isFile()) return true;
        final File snap = new File(dir, QUICK_FILE);
        // A zero-length slot1 counts as absent, so an empty write is never reported as a quick
        // state.
        return snap.isFile() && snap.length() > 0;
    }

    /**
     * Keeps the marker in step: creates it when [present], deletes it
     * otherwise. Failures are ignored.
     */
    public final void note(
        File root,
        String coreId,
        String saveName,
        boolean present
    ) {
        try {
            final File marker = new File(dir(root, coreId, saveName), MARKER);
            if (present) {
                File parent = marker.getParentFile();
                // Creates the save directory first so createNewFile does not fail on a fresh save.
                // The mkdirs result is not checked.
                if (parent != null) parent.mkdirs();
                if (!marker.exists()) marker.createNewFile();
            } else {
                // Deleting only the marker does not make exists() false while slot1 still holds
                // bytes.
                marker.delete();
            }
        } catch (Throwable ignored) {
        }
    }
}
