/*
 * Test content provider that serves a folder on disk as a documents tree. tree() stores the root
 * in a static field, registers the provider and builds the tree uri the picker would return. query
 * and openFile then map each document id back to a file under the root's parent. query returns one
 * row for a single document or, for a children uri, one row per entry sorted by name. The write
 * methods change nothing.
 */
package com.sytanex.nebulos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * The system's document picker side for tests: serves a made-up folder as a document tree (ids are
 * paths under ROOT), the way the storage provider hands a picked folder to the app.
 */
public class FolderDocuments extends ContentProvider {
    public static final String AUTHORITY = "test.documents";
    /**
     * Static and set by tree(), so every provider instance and every later test see the last root
     * given.
     */
    public static File ROOT;

    /** Registers the provider over root and returns the tree uri the picker would give for it. */
    public static Uri tree(File root) {
        ROOT = root;
        Robolectric.setupContentProvider(FolderDocuments.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + root.getName());
    }

    /**
     * Drops everything up to the first colon and resolves the rest against ROOT's parent: with id
     * primary:Games/a.nes and ROOT /tmp/Games, the file is /tmp/Games/a.nes.
     */
    private static File file(String id) {
        String rel = id.substring(id.indexOf(':') + 1);
        return new File(ROOT.getParentFile(), rel);
    }

    private static void row(MatrixCursor c, String id) {
        File f = file(id);
        // Folders get the directory mime type and a null size; files get a generic binary type and
        // their length.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        if (!uri.getPath().endsWith("/children")) {
            row(c, id);
            return c;
        }
        String[] names = file(id).list();
        Arrays.sort(names);
        // Child ids are the parent id plus a slash and the name, so file() resolves them the same
        // way; sorting keeps the order fixed across file systems.
        for (String name : names) row(c, id + "/" + name);
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
