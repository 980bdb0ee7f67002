/*
 * Manages on-disk state for the native port: a per-app folder tree, a config directory whose
 * settings and controls files get rewritten, and a dump directory whose extraction state is
 * tracked by a marker file. applySettings keeps existing settings lines but forces one
 * aspect_ratio value. It overwrites controls.txt only when that file is absent or starts with the
 * class's own header. isExtracted needs the marker, sys/main.dol and a files directory, so a dump
 * counts as done only after markExtracted has written the marker.
 */
package com.sytanex.nebulos.core.smg2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.CloseableHelper;
import unnamed.RecompSaveData;

public final class Smg2Files {

    /**
     * Holder for the three directories built by prepareFolders; support and cache both sit under
     * root.
     */
    public static final class Folders {
        private final File cache;
        private final File root;
        private final File support;

        public Folders(File root, File support, File cache) {
            this.root = root;
            this.support = support;
            this.cache = cache;
        }

        public final File getCache() {
            return this.cache;
        }

        public final File getRoot() {
            return this.root;
        }

        public final File getSupport() {
            return this.support;
        }
    }
    /**
     * Header that marks controls.txt as written by this class; it must stay identical to the first
     * line written below.
     */
    private static final String OURS = "# Nebulos controls";
    public static final Smg2Files INSTANCE = new Smg2Files();

    private Smg2Files() {
    }

    /**
     * Any read or write failure propagates as IOException; a missing cfgDir is created first.
     */
    public final void applySettings(File cfgDir) throws IOException {
        cfgDir.mkdirs();
        File settings = new File(cfgDir, "settings.txt");
        List kept;
        if (settings.isFile()) {
            List lines = FilesKt.readLines(settings, Charsets.UTF_8);
            kept = new ArrayList();
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                Object line = it.next();
                // Drops every existing aspect_ratio line so repeated runs leave exactly one, e.g.
                // [a=1, aspect_ratio=2] is written back as a=1 then aspect_ratio=0.
                if (!StringsKt.startsWith(((String) line), "aspect_ratio=", false)) {
                    kept.add(line);
                }
            }
        } else {
            // With no settings file, only the forced aspect_ratio line gets written.
            kept = CollectionsKt.emptyList();
        }
        // The newline postfix ends the file with a trailing newline.
        FilesKt.writeText(settings, CollectionsKt.joinToString(CollectionsKt.plus(kept, "aspect_ratio=0"), "\n", "", "\n", -1, "...", null), Charsets.UTF_8);
        File controls = new File(cfgDir, "controls.txt");
        if (controls.isFile()) {
            InputStream in = new FileInputStream(controls);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, Charsets.UTF_8), 8192);
            String firstLine;
            try {
                Iterator lineIt = TextStreamsKt.lineSequence(br).iterator();
                // Only the first line is read; an empty file yields null, and the file is then
                // left alone.
                firstLine = (String) (!lineIt.hasNext() ? null : lineIt.next());
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    CloseableHelper.closeFinally(br, t);
                }
            }
            // Closes the reader on the normal path; the catch block handles the failure path.
            br.close();
            // Leave a controls file alone unless it was written by us.
            if (firstLine == null || !StringsKt.startsWith(firstLine, OURS, false)) {
                return;
            }
        }
        // Reached when controls.txt is missing or already carries the header.
        FilesKt.writeText(controls, "# Nebulos controls\nStart=Key:Return,Key:KeypadEnter\nPlayJump=Pad:North\n", Charsets.UTF_8);
    }

    public final File gameDir(Context context) {
        File base = null;
        // Prefers app-specific external storage and falls back to internal files when it is
        // unavailable or cannot be created.
        File root = context.getExternalFilesDir(null);
        if (root != null) {
            if (root.isDirectory() || root.mkdirs()) {
                base = root;
            }
            if (base == null) {
                base = context.getFilesDir();
            }
        } else {
            base = context.getFilesDir();
        }
        // The path is the same for every call, so all imports share this one folder.
        return new File(new File(base, "native-dumps"), "SB4E01");
    }

    private final File marker(File gameDir) {
        return new File(gameDir, "nebulos-dump.json");
    }

    public final boolean isExtracted(File gameDir) {
        if (this.marker(gameDir).isFile() && new File(gameDir, "sys/main.dol").isFile()) {
            return new File(gameDir, "files").isDirectory();
        }
        return false;
    }

    public final void markExtracted(File gameDir) {
        try {
            // Write failures are swallowed; isExtracted then keeps returning false.
            FilesKt.writeText(this.marker(gameDir), "{\"ok\":true,\"gameId\":\"SB4E01\",\"source\":\"disc image (nod)\"}", Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    public final Folders prepareFolders(Context ctx) {
        File root = new File(ctx.getFilesDir(), "smg2");
        root.mkdirs();
        File cache = new File(root, "cache");
        cache.mkdirs();
        RecompSaveData.linkSaveDir(ctx, "smg2", root, "support", "support");
        // Created after linkSaveDir runs; mkdirs has no effect if the directory already exists.
        File support = new File(root, "support");
        support.mkdirs();
        return new Folders(root, support, cache);
    }
}
