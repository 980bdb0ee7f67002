/*
 * Checks NebulosBridge's identify, install and installed against two files written into a
 * temporary folder. identify must return a JSON string for the .iso, whose text begins with the
 * game id, and null for a plain text file. install, given that disc and id, must copy the disc
 * byte for byte to GameFiles.pak, write the source file name into the properties file at
 * GameFiles.install, and report progress up to its total. After that, installed must return true.
 */
package dev.nebula.galaxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sytanex.nebulos.NativeDir;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NebulosBridgeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void identifiesAMadeUpDiscAndInstallsItsPak() throws Exception {
        NativeDir.install();
        Context ctx = RuntimeEnvironment.getApplication();
        File disc = tmp.newFile("made-up.iso");
        Files.write(disc.toPath(), "RMGE01 made-up disc".getBytes("UTF-8"));
        File notADisc = tmp.newFile("notes.txt");
        Files.write(notADisc.toPath(), "hello".getBytes("UTF-8"));

        // The whole JSON is compared as one exact string, so key order and spacing must match as
        // well.
        assertEquals("{\"gameId\":\"RMGE01\",\"supported\":false,\"message\":\"This is revision 109.\"}", NebulosBridge.identify(disc));
        assertNull(NebulosBridge.identify(notADisc));

        // A lambda cannot change a captured local, so the progress callback records the latest
        // step and total in this two-slot array.
        long[] last = new long[2];
        // The callback returns true on every call, and a null result from install is expected
        // here.
        assertNull(NebulosBridge.install(ctx, disc, "RMGE01", (step, total) -> { last[0] = step; last[1] = total; return true; }));
        // The installed pak must equal the disc byte for byte.
        assertArrayEquals(Files.readAllBytes(disc.toPath()), Files.readAllBytes(GameFiles.pak(ctx).toPath()));
        assertEquals(last[1], last[0]);
        Properties install = new Properties();
        // try-with-resources closes the stream after the properties are loaded, even if loading
        // fails.
        try (FileInputStream in = new FileInputStream(GameFiles.install(ctx))) { install.load(in); }
        assertEquals("made-up.iso", install.getProperty("source"));
        assertTrue(NebulosBridge.installed(ctx));
    }
}
