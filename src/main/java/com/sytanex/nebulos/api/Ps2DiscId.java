package com.sytanex.nebulos.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ranges.RangesKt;

import unnamed.CloseableHelper;
import unnamed.Failure;
import unnamed.RegexHelper;
import unnamed.RegexMatch;
import unnamed.TextCharsets;

/**
 * Reads the PlayStation 2 / PlayStation disc serial from SYSTEM.CNF in an ISO9660 image,
 * with either 2048-byte cooked or 2352-byte raw sectors.
 *
 * SYSTEM.CNF holds `BOOT2 = cdrom0:\SLUS_206.05;1`; the serial is built from the file name's
 * four-letter prefix (uppercased), a `-`, and its digits, e.g. `SLUS-20605`. The regex accepts
 * both `BOOT` and `BOOT2` lines, case-insensitively.
 */
public final class Ps2DiscId {

    public static final Ps2DiscId INSTANCE = new Ps2DiscId();

    private Ps2DiscId() {}
    /**
     * User-data bytes per sector; raw images use 2352-byte sectors with framing around this data.
     */
    private static final int SECTOR = 2048;

    /**
     * Returns the disc serial (e.g. `SLUS-20605`), or null when the image can't be read, isn't an
     * ISO9660 image, or has no SYSTEM.CNF with a BOOT line.
     */
    @Nullable
    public String readSerial(@NonNull final File isoPath) {
        Object result;
        try {
            final RandomAccessFile raf = new RandomAccessFile(isoPath, "r");
            try {
                result = null;
                search:
                {
                    // Volume descriptors start at sector 16: 16 * 2048 = 32768 in a cooked image.
                    final long primaryOffset = 16L * SECTOR;
                    // identify the sector layout + primary-descriptor offset by sniffing the "CD001" signature
                    long dataOffset, userBlock;
                    // The raw probes check 16 * 2352 + 24 = 37656 and then 37648, for user data
                    // starting 24 or 16 bytes into each raw sector.
                    if (hasVolumeSignature(raf, primaryOffset))
                        {dataOffset = 0; userBlock = SECTOR;}
                    else if (hasVolumeSignature(raf, 16L * 2352 + 24))
                        {dataOffset = 24; userBlock = 2352;}
                    else if (hasVolumeSignature(raf, 16L * 2352 + 16))
                        {dataOffset = 16; userBlock = 2352;}
                    else break search;

                    final var volumeSector = readSectors(userBlock, dataOffset, raf, 16, SECTOR);
                    // The sector must be at least 190 bytes long so the reads at offsets 158 and
                    // 166 stay in bounds.
                    if (volumeSector == null || volumeSector.length < 190 || (volumeSector[0] & 0xFF) != 1 ||
                        !new String(volumeSector, 1, 5, TextCharsets.charset).equals("CD001")) break search;
                    // PVD root-directory record: LBA @158, data length @166 (both). Bound the length too:
                    // a corrupt/hostile ISO's multi-GiB value would allocate gigabytes.
                    final var rootLbaVal = readLe32(volumeSector, 158);
                    final var rootLengthVal = readLe32(volumeSector, 166);
                    // A length above 1 MiB or a non-positive one (readLe32 can yield a negative)
                    // is rejected before allocating.
                    if (rootLengthVal <= 0 || rootLengthVal > 1_048_576) break search;

                    final var rootDir = readSectors(userBlock, dataOffset, raf, rootLbaVal, rootLengthVal);
                    if (rootDir == null) break search;
                    // scan the root directory for SYSTEM.CNF
                    var rec = 0;
                    while (rec < rootDir.length) {
                        // The first byte of each directory record is its length.
                        final var recLen = rootDir[rec] & 0xFF;
                        if (recLen == 0) {
                            // zero-padding fills the rest of this sector; records never span a sector, so
                            // jump to the next sector's start.
                            rec = ((rec / SECTOR) + 1) * SECTOR;
                            continue;
                        }
                        if (rec + recLen > rootDir.length) break; // truncated tail - stop, don't over-index
                        final var nameLen = rootDir[rec + 32] & 0xFF;
                        // startsWith is used because ISO9660 names carry a version suffix, e.g.
                        // "SYSTEM.CNF;1".
                        if (new String(rootDir, rec + 33, Math.min(nameLen, recLen - 33), TextCharsets.charset).startsWith("SYSTEM.CNF")) {
                            final var dataLba = readLe32(rootDir, rec + 2);
                            // The file size is clamped to 1..2048, so at most one sector is read.
                            final var cnfLength = RangesKt.coerceIn(readLe32(rootDir, rec + 10), 1, SECTOR);
                            final var cnf = readSectors(userBlock, dataOffset, raf, dataLba, cnfLength);
                            if (cnf == null) break search;
                            result = parseBoot2(new String(cnf, TextCharsets.charset));
                            break search;
                        }
                        rec += recLen;
                    }
                }
            } catch (Throwable e) {
                CloseableHelper.closeFinally(raf, e);
                throw e;
            }
            raf.close();
        } catch (Throwable e) {
            // Any exception, including read errors or out-of-range indexes on a malformed image,
            // ends in a null serial.
            result = new Failure(e);
        }
        return (String) (!(result instanceof Failure) ? result : null);
    }

    /** SLUS_206.05 -> SLUS-20605; null when no BOOT line is present. */
    @Nullable
    public String parseBoot2(@NonNull final String systemCnf) {
        // Example: "BOOT2 = cdrom0:\SLUS_206.05;1" gives groups SLUS, 206 and 05.
        final Pattern pattern = Pattern.compile("BOOT2?\\s*=\\s*cdrom0?:\\\\?([A-Z]{4})[_-]?(\\d{3})[.]?(\\d{2})", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final Matcher matcher = pattern.matcher(systemCnf);
        final RegexMatch match = RegexHelper.find(matcher, 0, systemCnf);
        if (match == null) return null;
        // Case-insensitive matching can capture lowercase letters, so the prefix is uppercased.
        final String prefix = match.getGroupValues().get(1).toUpperCase(Locale.ROOT);
        return prefix + "-" +
            match.getGroupValues().get(2) +
            match.getGroupValues().get(3);
    }

    private static boolean hasVolumeSignature(final RandomAccessFile raf, final long offset) throws IOException {
        // A too-short image returns false instead of hitting EOFException in readFully.
        if (offset + 6 > raf.length()) return false;
        final byte[] head = new byte[6];
        raf.seek(offset);
        raf.readFully(head);
        return head[0] == 1 && new String(head, 1, 5, TextCharsets.charset).equals("CD001");
    }

    /** Little-endian 32-bit value at [offset] (the little-endian half of an ISO9660 both-endian field). */
    private static int readLe32(final byte[] a, final int offset) {
        // The result is a signed int, so values of 2^31 and above come out negative.
        return (a[offset] & 0xFF) | ((a[offset + 1] & 0xFF) << 8) |
            ((a[offset + 2] & 0xFF) << 16) | ((a[offset + 3] & 0xFF) << 24);
    }

    /**
     * Reads up to [count] bytes from consecutive sectors starting at [lba], at most 2048 bytes
     * (the user data) per sector, each read at lba * sectorSize + dataOffset (dataOffset skips a
     * raw sector's leading framing, 0 for a cooked image). Returns the bytes read (short at EOF),
     * or null if nothing was read.
     */
    @Nullable
    private static byte[] readSectors(final long sectorSize, final long dataOffset, final RandomAccessFile raf, final long lba, final int count) throws IOException {
        final byte[] data = new byte[count];
        var done = 0;
        var next = lba;
        while (done < count) {
            // Example: raw sectors with lba 22 and dataOffset 24 give 22 * 2352 + 24 = 51768.
            final long pos = (next * sectorSize) + dataOffset;
            if (pos >= raf.length()) break;
            raf.seek(pos);
            // At most 2048 bytes come from each sector, so a raw sector's trailing framing is
            // skipped by seeking to the next one.
            final int readLimit = Math.min(count - done, SECTOR);
            var read = 0;
            while (read < readLimit) {
                final int r = raf.read(data, done + read, readLimit - read);
                if (r <= 0) break;
                read += r;
            }
            done += read;
            ++next;
            // A short read means EOF, so later sectors aren't attempted.
            if (read < readLimit) break;
        }
        // The array is copied down to the bytes actually read.
        return done == 0 ? null : Arrays.copyOf(data, done);
    }
}
