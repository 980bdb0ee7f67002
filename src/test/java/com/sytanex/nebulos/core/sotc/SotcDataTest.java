/*
 * Checks SotcData.ensureReady, which reads a disc image's ISO9660 tree, copies the files into
 * discDir and marks the data ready. It returns null on success and a message on refusal, and sends
 * progress messages to a callback. Once the data is ready, no disc path is needed. The iso and
 * record helpers write just enough of the format for that reader.
 */
package com.sytanex.nebulos.core.sotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** SotcData reads the ISO9660 file tree of the disc and copies it out; made-up images of a few sectors. */
@RunWith(RobolectricTestRunner.class)
public class SotcDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An ISO9660 image: volume descriptor in sector 16, root directory in sector 18 holding the
     * named files (a name with a '/' goes into the one subdirectory, sector 19), file data from sector 20.
     */
    static File iso(File out, String... namesAndTexts) throws IOException {
        // The array has two entries per file, so two files give 20 + 4 = 24 sectors; the files use
        // sectors 20 and 21.
        byte[] image = new byte[2048 * (20 + namesAndTexts.length)];
        ByteBuffer b = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        // "CD001" at byte 1 of sector 16 is the volume descriptor identifier, and offset 156 holds
        // the root directory record pointing at sector 18.
        System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, image, 16 * 2048 + 1, 5);
        record(b, 16 * 2048 + 156, "\0", 18, 2048, true);
        int root = 18 * 2048, sub = 19 * 2048, sector = 20;
        // In ISO9660, names of byte 0 and byte 1 mark the directory's entries for itself and for
        // its parent.
        root += record(b, root, "\0", 18, 2048, true);
        root += record(b, root, "\1", 18, 2048, true);
        root += record(b, root, "DATA", 19, 2048, true);
        for (int i = 0; i < namesAndTexts.length; i += 2, sector++) {
            byte[] text = namesAndTexts[i + 1].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, image, sector * 2048, text.length);
            String name = namesAndTexts[i];
            // A DATA/ name loses its prefix and is recorded in the sector 19 directory; every file
            // name gets the ;1 version suffix.
            if (name.startsWith("DATA/")) sub += record(b, sub, name.substring(5) + ";1", sector, text.length, false);
            else root += record(b, root, name + ";1", sector, text.length, false);
        }
        Files.write(out.toPath(), image);
        return out;
    }

    private static int record(ByteBuffer b, int at, String name, int lba, int size, boolean dir) {
        // Records keep an even length, so an even-length name gets a pad byte: "DATA" gives 33 + 4
        // + 1 = 38, and "SCUS_974.72;1" gives 33 + 13 = 46.
        int length = 33 + name.length() + (name.length() % 2 == 0 ? 1 : 0);
        // Only the little-endian halves of the extent and size fields, at offsets 2 and 10, are
        // written; flag 2 marks a directory.
        b.put(at, (byte) length).putInt(at + 2, lba).putInt(at + 10, size).put(at + 25, (byte) (dir ? 2 : 0)).put(at + 32, (byte) name.length());
        for (int i = 0; i < name.length(); i++) b.put(at + 33 + i, (byte) name.charAt(i));
        return length;
    }

    @Before
    public void setUp() {
        // Registers 1,048,576 total, free and available blocks for "/" so that a StatFs query
        // there reports room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @Test
    public void copiesTheDiscFilesOnceAndMarksThemReady() throws IOException {
        File disc = iso(new File(context.getCacheDir(), "sotc.iso"), "SCUS_974.72", "boot elf", "DATA/NICO.DAT", "colossus");
        List<String> progress = new ArrayList<>();
        // Null means ready. The Kotlin callback must return Unit, hence Unit.INSTANCE from Java.
        assertNull(SotcData.INSTANCE.ensureReady(context, disc.getPath(), m -> { progress.add(m); return Unit.INSTANCE; }));
        File out = SotcData.INSTANCE.discDir(context);
        assertEquals("boot elf", new String(Files.readAllBytes(new File(out, "SCUS_974.72").toPath()), StandardCharsets.US_ASCII));
        assertEquals("colossus", new String(Files.readAllBytes(new File(out, "DATA/NICO.DAT").toPath()), StandardCharsets.US_ASCII));
        assertTrue(SotcData.INSTANCE.ready(context));
        assertEquals("Reading the disc", progress.get(0));
        assertEquals("Preparing Shadow of the Colossus: 100%", progress.get(progress.size() - 1));
        // Ready data is used as it is, even without the disc.
        assertNull(SotcData.INSTANCE.ensureReady(context, null, m -> Unit.INSTANCE));
    }

    @Test
    public void refusesOtherDiscsAndLeavesNothingReady() throws IOException {
        File other = iso(new File(context.getCacheDir(), "other.iso"), "SLUS_123.45", "another game");
        assertEquals("This disc has no SCUS_974.72: it is not the USA release of Shadow of the Colossus.",
                SotcData.INSTANCE.ensureReady(context, other.getPath(), m -> Unit.INSTANCE));
        File junk = new File(context.getCacheDir(), "junk.iso");
        // Twenty zero sectors reach sector 16 but carry no identifier there.
        Files.write(junk.toPath(), new byte[20 * 2048]);
        assertEquals("The disc image is not an ISO9660 PS2 disc.", SotcData.INSTANCE.ensureReady(context, junk.getPath(), m -> Unit.INSTANCE));
        assertEquals("The disc image is not available: (no path)", SotcData.INSTANCE.ensureReady(context, null, m -> Unit.INSTANCE));
        assertFalse(SotcData.INSTANCE.ready(context));
    }
}
