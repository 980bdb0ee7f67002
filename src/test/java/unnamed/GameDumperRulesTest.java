/*
 * Runs every Switch dump step on paths it must refuse and checks the refusal messages, which come
 * in a fixed order: a file that is not an XCI, then a missing libhactool.so extractor, then
 * missing keys. Each refusal is a PrepareException whose title is the game name. It also checks
 * how GameDumpLoader.totkFolder turns a version string into a folder name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.sytanex.nebulos.core.dread.DreadXciDump;
import com.sytanex.nebulos.core.eow.EowXciDump;
import com.sytanex.nebulos.core.las.LasXciDump;
import com.sytanex.nebulos.core.mp4.Mp4XciDump;
import com.sytanex.nebulos.core.mpr.MprXciDump;
import com.sytanex.nebulos.core.sm3dw.Sm3dwXciDump;
import com.sytanex.nebulos.core.smo.SmoXciDump;
import com.sytanex.nebulos.core.sshd.SshdXciDump;
import com.sytanex.nebulos.core.wonder.WonderXciDump;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import kotlin.io.FilesKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The checks every Switch dump step makes before it runs the extractor, shared by all of them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameDumperRulesTest {
    /**
     * The nine XCI-only dump steps; GameInfo is added to them where its checks match theirs.
     */
    private static final List<GameDumper> XCI_DUMPS = Arrays.asList(DreadXciDump.INSTANCE, EowXciDump.INSTANCE,
            LasXciDump.INSTANCE, Mp4XciDump.INSTANCE, MprXciDump.INSTANCE, SmoXciDump.INSTANCE, SshdXciDump.INSTANCE,
            WonderXciDump.INSTANCE, Sm3dwXciDump.INSTANCE);

    private Context context;
    private File libDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        libDir = new File(context.getFilesDir(), "lib");
        libDir.mkdirs();
        // nativeLibraryDir points at a folder this test owns, so each test decides whether
        // libhactool.so is there.
        context.getApplicationInfo().nativeLibraryDir = libDir.getPath();
    }

    /**
     * Runs the dumper and returns the message it refuses path with, failing the test if it accepts
     * the path.
     */
    private String refusal(GameDumper dumper, String path) throws Exception {
        try {
            dumper.dump(context, path, new File(context.getFilesDir(), "native-dumps/x"), "Game", (p, s) -> kotlin.Unit.INSTANCE);
        } catch (PrepareException e) {
            assertEquals("Game", e.getTitle());
            return e.getMessage();
        }
        fail(dumper + " accepted " + path);
        return null;
    }

    @Test
    public void anotherFormatIsRefusedWithItsExtension() throws Exception {
        for (GameDumper d : XCI_DUMPS) {
            assertEquals(d.toString(), "Game must be an XCI (cartridge image) for this core.\nA .nsp file is not supported yet.",
                    refusal(d, "/games/Game.nsp"));
        }
        assertTrue(refusal(new GameInfo(1, "0100F2C0115B6000"), "/games/Game.iso").contains("A .iso file"));
    }

    @Test
    public void anXciNeedsTheExtractorThenTheUsersKeys() throws Exception {
        List<GameDumper> all = new java.util.ArrayList<>(XCI_DUMPS);
        all.add(new GameInfo(1, "0100F2C0115B6000"));
        for (GameDumper d : all) {
            // Upper-case .XCI still passes the format check, so the extractor is the first thing
            // found missing.
            assertEquals(d.toString(), "The game-file extractor is missing from this build.", refusal(d, "/games/Game.XCI"));
        }
        // An empty libhactool.so is enough to get past the extractor check to the keys check.
        FilesKt.writeText(new File(libDir, "libhactool.so"), "", kotlin.text.Charsets.UTF_8);
        for (GameDumper d : all) {
            assertTrue(d.toString(), refusal(d, "/games/Game.xci").startsWith("Your Switch keys were not found."));
        }
    }

    @Test
    public void totkVersionFolders() {
        // Spaces are trimmed and 1.0.0 needs no subfolder. A later version gives v and its digits
        // (1.2.1 gives v121), and text that is not a version gives null.
        assertEquals("", GameDumpLoader.totkFolder(" 1.0.0 "));
        assertEquals("v121", GameDumpLoader.totkFolder("1.2.1"));
        assertNull(GameDumpLoader.totkFolder("latest"));
    }
}
