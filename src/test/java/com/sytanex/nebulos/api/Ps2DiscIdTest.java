/*
 * Checks that Ps2DiscId reads SYSTEM.CNF from an ISO9660 image and builds the serial from its
 * BOOT2 line. Without that line it must return null.
 */
package com.sytanex.nebulos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Ps2DiscIdTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A cooked ISO9660 image: volume descriptor at sector 16, root directory at 18, SYSTEM.CNF at 20. */
    private File iso(String systemCnf) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(21 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        int pvd = 16 * 2048;
        b.put(pvd, (byte) 1).put(pvd + 1, "CD001".getBytes(StandardCharsets.US_ASCII));
        // In ISO9660 the root directory record starts at offset 156 of the volume descriptor.
        // Offset 158 holds its first sector (18) and offset 166 its length (2048), both
        // little-endian.
        b.putInt(pvd + 158, 18).putInt(pvd + 166, 2048);
        byte[] cnf = systemCnf.getBytes(StandardCharsets.US_ASCII);
        byte[] name = "SYSTEM.CNF;1".getBytes(StandardCharsets.US_ASCII);
        int rec = 18 * 2048;
        // This is the SYSTEM.CNF record: a length byte of 33 plus the name length, first sector 20
        // at +2, and the file's size at +10.
        b.put(rec, (byte) (33 + name.length)).putInt(rec + 2, 20).putInt(rec + 10, cnf.length);
        b.put(rec + 32, (byte) name.length).put(rec + 33, name);
        b.put(20 * 2048, cnf);
        File f = tmp.newFile("game.iso");
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void buildsTheSerialFromTheBootLineOfSystemCnf() throws Exception {
        // The expected result turns slus_206.05 into SLUS-20605: the name is upper-cased, the
        // underscore becomes a dash, and the dot and ;1 are dropped.
        assertEquals("SLUS-20605", Ps2DiscId.INSTANCE.readSerial(iso("BOOT2 = cdrom0:\\slus_206.05;1\r\nVER = 1.00\r\n")));
        // newFile fails on a name that already exists, so the folder is recreated before the
        // second image is written.
        tmp.delete();
        tmp.create();
        assertNull(Ps2DiscId.INSTANCE.readSerial(iso("VER = 1.00\r\n")));
    }
}
