/*
 * Checks that DiscId finds a disc's six-character id and platform, both in a plain image and in a
 * WBFS container. It must return null when no known magic word sits at its offset.
 */
package com.sytanex.nebulos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DiscIdTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A disc header: the 6-character id, then the Wii (0x18) or GameCube (0x1C) magic word. */
    private static byte[] image(String tag, int headerAt, String id, int magicAt, int magic) {
        // The image is 0x9000 bytes of zeros; only the tag, the id and the magic word are set.
        ByteBuffer b = ByteBuffer.allocate(0x9000);
        b.put(0, tag.getBytes(StandardCharsets.US_ASCII));
        b.put(headerAt, id.getBytes(StandardCharsets.US_ASCII));
        // The magic word is placed relative to the header: for example, 0x200 + 0x18 = 0x218 in
        // the WBFS image below.
        b.putInt(headerAt + magicAt, magic);
        return b.array();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void readsTheIdOfAPlainGameCubeImageAndOfAWiiImageInAWbfsContainer() throws Exception {
        assertEquals(new DiscId.Id("GM8E01", System.GAMECUBE),
                DiscId.INSTANCE.readFile(write("prime.iso", image("", 0, "GM8E01", 0x1C, 0xC2339F3D))));
        assertEquals(new DiscId.Id("SMNE01", System.WII),
                DiscId.INSTANCE.readFile(write("nsmb.wbfs", image("WBFS", 0x200, "SMNE01", 0x18, 0x5D1C9EA3))));
        // No magic word: not a disc.
        assertNull(DiscId.INSTANCE.readFile(write("other.iso", image("", 0, "GM8E01", 0x10, 1))));
    }
}
