/*
 * Manages a marker file named resume.pending in the state directory for a ROM key and system id.
 * set creates the parent directories and writes the current time in milliseconds into the file.
 * exists reports whether the marker is a regular file, and clear deletes it. All three swallow
 * every error, so a failed check reads as false.
 */
package com.sytanex.nebulos.api.menu;

import android.content.Context;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class ResumePoint {
    public final File marker(Context context, String romKey, String systemId) {
        return new File(CoreSessionBase.Companion.stateDir(context, romKey, systemId), "resume.pending");
    }

    public final void set(Context context, String romKey, String systemId) {
        try {
            File f = marker(context, romKey, systemId);
            
            File parentFile = f.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            
            FilesKt.writeText(f, String.valueOf(System.currentTimeMillis()), Charsets.UTF_8);
        } catch (Throwable ignored) {}
    }

    public final boolean exists(Context context, String romKey, String systemId) {
        try {
            return marker(context, romKey, systemId).isFile();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public final void clear(Context context, String romKey, String systemId) {
        try {
            marker(context, romKey, systemId).delete();
        } catch (Throwable ignored) {}
    }

    /**
     * The single shared instance; the constructor is private.
     */
    public static final ResumePoint INSTANCE = new ResumePoint();

    private ResumePoint() {}

    public static final int $stable = 0;
}
