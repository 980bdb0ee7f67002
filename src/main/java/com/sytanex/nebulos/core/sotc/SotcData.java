/*
 * Prepares Shadow of the Colossus game data before launch by copying every file out of a PS2
 * ISO9660 disc image into an app folder. ensureReady opens the image and calls extract. extract
 * uses listFiles and the recursive walkDirectory to collect file entries from the directory tree,
 * checks for the boot file and free space, then streams each file from its sector address. A
 * version marker written only after the last file lets ready skip the work on later calls. The
 * static cancelled flag is shared across threads so cancel can stop a running copy.
 */
package com.sytanex.nebulos.core.sotc;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.ErrorLog;
import unnamed.KotlinStrings;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SotcData {
    public static final String BOOT_FILE = "SCUS_974.72";
    public static final String DATA_VERSION = "1";
    private static final String MARKER = ".nebulos_disc_version";
    private static final int SECTOR = 2048;
    private static final String TAG = "SotcData";
    /**
     * Volatile so that a cancel call from another thread is seen by the copy loop without locking.
     */
    private static volatile boolean cancelled;
    public static final SotcData INSTANCE = new SotcData();
    private static final int CHUNK = 1048576;

    private SotcData() {
    }

    /**
     * One disc file: its slash-joined path from the disc root, its first sector and its byte
     * length.
     */
    public static final class Entry {
        private final boolean dir;
        private final long lba;
        private final String path;
        private final long size;

        public Entry(String path, long lba, long size, boolean dir) {
            this.path = path;
            this.lba = lba;
            this.size = size;
            this.dir = dir;
        }

        public final long getLba() {
            return this.lba;
        }

        public final long getSize() {
            return this.size;
        }

        public final boolean getDir() {
            return this.dir;
        }

        public final String getPath() {
            return this.path;
        }
    }

    public final File root(Context context) {
        File externalFilesDir;
        // Falls back to internal app storage when getExternalFilesDir returns null.
        File base = new File((externalFilesDir = context.getExternalFilesDir(null)) != null ? externalFilesDir : context.getFilesDir(), "sotc");
        base.mkdirs();
        return base;
    }

    public final File discDir(Context context) {
        return new File(root(context), "disc");
    }

    public final boolean ready(Context context) {
        File disc = discDir(context);
        File marker = new File(disc, MARKER);
        // Ready only when the marker holds DATA_VERSION after trimming, so "1\n" counts, and the
        // boot file is present; a partial or cancelled copy never writes the marker and so stays
        // not ready.
        return marker.isFile() && Intrinsics.areEqual(StringsKt.trim(FilesKt.readText(marker, Charsets.UTF_8)).toString(), DATA_VERSION) && new File(disc, BOOT_FILE).isFile();
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * Returns null on success or when the data is already prepared, otherwise a user-facing
     * message; progress receives status text during extraction.
     */
    public final String ensureReady(Context context, String diskImagePath, Function1<String, kotlin.Unit> progress) {
        String surface;
        if (ready(context)) {
            return null;
        }
        if (diskImagePath == null || !new File(diskImagePath).isFile()) {
            return "The disc image is not available: ".concat(diskImagePath == null ? "(no path)" : diskImagePath);
        }
        File out = discDir(context);
        try {
            RandomAccessFile raf = new RandomAccessFile(diskImagePath, "r");
            try {
                surface = extract(raf, out, progress);
            } catch (Throwable t) {
                CloseableHelper.closeFinally(raf, t);
                throw t;
            }
            raf.close();
        } catch (IOException e) {
            Log.e(TAG, "disc copy failed", e);
            surface = CommonUtils.concat2("Could not read the disc image: ", e.getMessage());
        } catch (IllegalStateException e2) {
            Log.e(TAG, "disc copy failed", e2);
            String message = e2.getMessage();
            if (message == null) {
                message = "The disc image is not a readable PS2 disc.";
            }
            surface = message;
        }
        return surface;
    }

    private final String extract(RandomAccessFile raf, File out, Function1<String, kotlin.Unit> progress) throws IOException {
        int lastPct;
        progress.invoke("Reading the disc");
        List<Entry> files = listFiles(raf);
        if (files.isEmpty()) {
            return "This disc has no SCUS_974.72: it is not the USA release of Shadow of the Colossus.";
        }
        // Only a top-level SCUS_974.72 counts, since nested paths contain a slash.
        boolean hasBootFile = false;
        Iterator<Entry> it = files.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (Intrinsics.areEqual(e.getPath(), BOOT_FILE)) {
                hasBootFile = true;
                break;
            }
        }
        if (!hasBootFile) {
            return "This disc has no SCUS_974.72: it is not the USA release of Shadow of the Colossus.";
        }
        long total = 0;
        Iterator<Entry> it2 = files.iterator();
        while (it2.hasNext()) {
            total += it2.next().getSize();
        }
        long totalBytes = total;
        // Unknown free space counts as unlimited.
        long free;
        try {
            free = new StatFs(out.getParentFile().getPath()).getAvailableBytes();
        } catch (Throwable t) {
            free = Long.MAX_VALUE;
        }
        // Requires the disc contents plus 256 MB of headroom.
        if (free < 268435456 + totalBytes) {
            // For 1,073,741,824 bytes of files this reports 1024 + 256 = "1280 MB needed";
            // shifting by 20 floors bytes to whole MiB.
            return "Not enough free storage to prepare this game: " + ((totalBytes >> 20) + 256) + " MB needed, " + (free >> 20) + " MB free.";
        }
        // Earlier contents, marker included, are wiped first, so an old or partial copy never
        // mixes with the new one.
        FilesKt.deleteRecursively(out);
        out.mkdirs();
        cancelled = false;
        byte[] buf = new byte[CHUNK];
        int lastPct2 = -1;
        long done = 0;
        // The trailing separator keeps a sibling folder such as disc2 from passing the prefix
        // test.
        String outPrefix = out.getCanonicalPath() + File.separator;
        for (Entry f : files) {
            File target = new File(out, f.getPath());
            // Rejects entries whose names, once .. parts and links are resolved, point outside the
            // output folder.
            if (!target.getCanonicalPath().startsWith(outPrefix)) {
                throw new IOException("The disc image has an invalid file path (" + f.getPath() + ").");
            }
            File parentFile = target.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // File data starts at its first sector; lba is a long, so the product does not
            // overflow for images past 2 GiB.
            raf.seek(f.getLba() * SECTOR);
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target), 1048576);
            boolean wasCancelled = false;
            try {
                long remaining = f.getSize();
                while (remaining > 0) {
                    // Checked before each chunk, so a cancel stops within about one megabyte; the
                    // partly written file stays on disk.
                    if (cancelled) {
                        wasCancelled = true;
                        break;
                    }
                    // Reads at most one chunk, and less for the file's tail; a read may still
                    // return fewer bytes, which the loop absorbs.
                    int n = raf.read(buf, 0, (int) Math.min(CHUNK, remaining));
                    if (n <= 0) {
                        throw new IOException("The disc image ended early (" + f.getPath() + ").");
                    }
                    outputStream.write(buf, 0, n);
                    remaining -= n;
                    done += n;
                    if (totalBytes > 0) {
                        // Progress counts bytes over all files, e.g. 524,288 of 2,097,152 done
                        // gives 25; a message goes out only when the whole percent changes.
                        lastPct = (int) ((100 * done) / totalBytes);
                    } else {
                        lastPct = 100;
                    }
                    if (lastPct != lastPct2) {
                        progress.invoke("Preparing Shadow of the Colossus: " + lastPct + "%");
                        lastPct2 = lastPct;
                    }
                }
            } catch (Throwable t) {
                CloseableHelper.closeFinally(outputStream, t);
                throw t;
            }
            outputStream.close();
            if (wasCancelled) {
                return "Preparing the game was cancelled.";
            }
        }
        // The marker is written last, so ready turns true only after every file has been copied in
        // full.
        FilesKt.writeText(new File(out, MARKER), DATA_VERSION, Charsets.UTF_8);
        return null;
    }

    private final List<Entry> listFiles(RandomAccessFile raf) throws IOException {
        // Primary volume descriptor lives in sector 16.
        byte[] pvd = readFully(raf, 16, SECTOR);
        if (!new String(pvd, 1, 5, Charsets.US_ASCII).equals("CD001")) {
            ErrorLog.fail("The disc image is not an ISO9660 PS2 disc.");
            return null;
        }
        // Root directory record starts at offset 156.
        long rootLba = readLe32(pvd, 156 + 2);
        long rootSize = readLe32(pvd, 156 + 10);
        List<Entry> out = new ArrayList<>();
        walkDirectory(raf, out, "", rootLba, rootSize);
        return out;
    }

    private static final void walkDirectory(RandomAccessFile raf, List<Entry> out, String base, long lba, long size) throws IOException {
        SotcData data = INSTANCE;
        // Reads whole sectors: a 2,049-byte directory rounds up to 4,096 bytes.
        byte[] dir = data.readFully(raf, lba, (int) (((size + SECTOR) - 1) / SECTOR * SECTOR));
        int pos = 0;
        while (pos < dir.length) {
            int recordLen = 255 & dir[pos];
            if (recordLen != 0) {
                int nameLen = 255 & dir[pos + 32];
                // Bit 1 of the flags byte at offset 25 marks a directory; the name length is at
                // offset 32 and the name starts at 33.
                boolean isDir = (dir[pos + 25] & 2) != 0;
                int namePos = pos + 33;
                int c = 255 & dir[namePos];
                // Skip the "." and ".." records.
                if (nameLen != 1 || (c != 0 && c != 1)) {
                    // Drops the ;version suffix, so SCUS_974.72;1 becomes SCUS_974.72.
                    String name = KotlinStrings.substringBefore(new String(dir, namePos, nameLen, Charsets.US_ASCII), ';');
                    String path = base.length() == 0 ? name : base + '/' + name;
                    long childLba = data.readLe32(dir, pos + 2);
                    long childSize = data.readLe32(dir, pos + 10);
                    if (isDir) {
                        // Subdirectories recurse with their joined path and are not added as
                        // entries themselves, so every Entry has dir false.
                        walkDirectory(raf, out, path, childLba, childSize);
                    } else {
                        out.add(new Entry(path, childLba, childSize, false));
                    }
                }
            } else {
                // Records never span sectors; a zero length pads to the next one.
                pos = ((pos / SECTOR) + 1) * SECTOR;
            }
            // After the padding jump recordLen is 0, so pos stays at the new sector start.
            pos += recordLen;
        }
    }

    /**
     * Reads len bytes starting at sector lba; readFully throws EOFException if the image is
     * shorter.
     */
    private final byte[] readFully(RandomAccessFile raf, long lba, int len) throws IOException {
        byte[] out = new byte[len];
        raf.seek(lba * SECTOR);
        raf.readFully(out);
        return out;
    }

    /**
     * Assembles an unsigned little-endian 32-bit value in a long, e.g. bytes 10 00 00 00 give 16
     * and FF FF FF FF give 4,294,967,295.
     */
    private final long readLe32(byte[] buf, int offset) {
        return (buf[offset] & 0xffL) | ((buf[offset + 1] & 0xffL) << 8) | ((buf[offset + 2] & 0xffL) << 16) | ((buf[offset + 3] & 0xffL) << 24);
    }
}
