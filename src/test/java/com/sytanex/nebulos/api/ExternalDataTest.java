/*
 * Checks which files ExternalData.link takes from a game's dumps folder into a target folder under
 * the app's files. The folder must be marked ready before anything is linked.
 */
package com.sytanex.nebulos.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalDataTest {
    @Test
    public void linksTheNonEmptyFilesOfAReadyFolderOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dumps = ExternalData.INSTANCE.dir(context, "sm64");
        dumps.mkdirs();
        // There are three candidates: a non-empty file, an empty file and a name with no file at
        // all.
        Files.write(new File(dumps, "base.z64").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dumps, "empty.bin").toPath(), new byte[0]);
        File target = new File(context.getFilesDir(), "sm64");
        List<String> names = List.of("base.z64", "empty.bin", "absent.bin");

        // Without the .ready marker the folder is not used.
        assertEquals(List.of(), ExternalData.INSTANCE.link(context, "sm64", target, names));
        new File(dumps, ".ready").createNewFile();
        // Once .ready exists, only base.z64 is returned; the empty file and the absent file are
        // skipped.
        assertEquals(List.of("base.z64"), ExternalData.INSTANCE.link(context, "sm64", target, names));
        // (Os.symlink is native: under Robolectric it makes no link, so only the names are checked.)
    }
}
