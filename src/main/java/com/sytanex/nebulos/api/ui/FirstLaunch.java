package com.sytanex.nebulos.api.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;
import kotlin.io.TextStreamsKt;

/**
 * Remembers which first-launch keys have been seen, as one key per line
 * in a small file. Every I/O failure reads as "seen".
 */
public final class FirstLaunch {
    public static final int $stable = 0;
    public static final FirstLaunch INSTANCE = new FirstLaunch();
    private FirstLaunch() { }

    private static final String FILE = "first_launch_seen.txt";

    public final File file(File storageRoot) {
        return new File(storageRoot, FILE);
    }

    /**
     * True when [key] has not been marked yet; false for a blank key
     */
    public final boolean isFirst(File storageRoot, String key) {
        // A blank key is never first and is never written by markSeen.
        if (StringsKt.isBlank(key)) return false;
        try {
            final File f = file(storageRoot);
            // A missing file means nothing has been seen yet.
            if (!f.isFile()) return true;
            try (final BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), Charsets.UTF_8), 8192)) {
                Iterator iterator = TextStreamsKt.lineSequence(r).iterator();
                while (iterator.hasNext()) {
                    // Lines are compared whole and exactly, with no trimming.
                    if (Intrinsics.areEqual((String) iterator.next(), key.replace('\n', ' ').replace('\r', ' '))) return false;
                }
            }
            return true;
        } catch (Throwable t) {
            // A read failure reports "seen", so broken storage does not replay first-launch
            // prompts.
            return false;
        }
    }

    /**
     * Marks [key] as seen (no-op if it already was)
     */
    public final void markSeen(File storageRoot, String key) {
        // The isFirst check keeps duplicate lines out. A failed read also skips the write.
        if (StringsKt.isBlank(key) || !isFirst(storageRoot, key)) return;
        try {
            final File f = file(storageRoot);
            // Line breaks are flattened so one key always occupies exactly one line.
            String flat = key.replace('\n', ' ').replace('\r', ' ');
            FilesKt.appendText(f, flat + "\n", Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }
}
