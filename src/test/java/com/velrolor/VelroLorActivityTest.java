/*
 * Covers VelroLorActivity's start and its import of a game folder and a DLC folder. Before every
 * test, start() builds a fresh activity. The import test calls the static pickGameFolder or
 * pickDlcFolder, and pick then answers the document-tree picker that the activity opened, using a
 * tree URI that FolderDocuments makes from a temporary folder. pick next waits for the named
 * worker thread, after which the test reads the results under filesDir/v100.
 */
package com.velrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sytanex.nebulos.FolderDocuments;
import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.Screens;
import com.sytanex.recompsdl.SDLActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VelroLorActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned in start() before each test, so every test works on its own activity.
     */
    private VelroLorActivity activity;

    @Before
    public void start() {
        NativeDir.install();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), VelroLorActivity.class)
                .putExtra("nebulos.botw.path", "/games/made-up").putExtra("nebulos.title", "Made-up game");
        activity = Robolectric.buildActivity(VelroLorActivity.class, launch).setup().get();
    }

    /**
     * Creates any missing parent folders first, so nested paths such as romfs/Pack/Bootup.pack
     * need only one call. Returns the file it wrote.
     */
    private static File write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Answers the folder picker the native side opened with the made-up folder, and waits for the import. */
    private void pick(File folder, String thread) throws Exception {
        // Idling the main looper first makes sure the picker request has been recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivityForResult removes the request, so each call to pick uses up
        // exactly one picker start.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = FolderDocuments.tree(folder);
        // receiveResult answers that same recorded request with RESULT_OK and the tree URI as the
        // data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // Joins every live thread with the given name for up to 10 seconds each. If no such thread
        // is alive, the loop does nothing and the checks that follow run at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(10000);
    }

    @Test
    public void startsAsItsCoreStartsItAndShowsItsSurface() throws Exception {
        assertFalse(SDLActivity.mBrokenLibraries);
        assertTrue(SDLActivity.mLayout.isShown());
        Screens.save(activity.getWindow().getDecorView(), "velrolor-start");
    }

    @Test
    public void importsTheGameFolderAndTheDlc() throws Exception {
        File game = tmp.newFolder("botw");
        write(game, "exefs/main", "NSO0 made-up header of more than seventy-two bytes...............................");
        write(game, "exefs/main.npdm", "META");
        write(game, "romfs/Pack/Bootup.pack", "pack-");
        write(game, "romfs/System/Version.txt", "100");
        VelroLorActivity.pickGameFolder();
        pick(game, "import");
        // The "100" written to romfs/System/Version.txt appears again in the destination folder
        // name, v100.
        File dest = new File(activity.getFilesDir(), "v100/game");
        assertArrayEquals(Files.readAllBytes(new File(game, "exefs/main").toPath()), Files.readAllBytes(new File(dest, "exefs/main").toPath()));
        // "pack-100" is Bootup.pack's "pack-" followed by Version.txt's "100". The romfs files are
        // joined into one romfs.bin, and Pack/ sorts before System/.
        assertEquals("pack-100", new String(Files.readAllBytes(new File(dest, "romfs.bin").toPath()), "UTF-8"));

        File dlc = tmp.newFolder("aoc");
        write(dlc, "0010/System/AocVersion.txt", "3");
        write(dlc, "0010/Pack/AocMainField.pack", "dlc-pack");
        VelroLorActivity.pickDlcFolder();
        pick(dlc, "dlc");
        // The same join applies to the DLC: AocMainField.pack's "dlc-pack" and then
        // AocVersion.txt's "3", stored in v100/dlc beside the game.
        assertEquals("dlc-pack3", new String(Files.readAllBytes(new File(activity.getFilesDir(), "v100/dlc/romfs.bin").toPath()), "UTF-8"));
    }
}
