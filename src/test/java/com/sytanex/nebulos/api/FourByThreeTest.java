/*
 * Checks that FourByThree adds its settings and cheat block to a game's ini under the dolphin user
 * folder, then removes it again. The user's own lines must stay untouched through both steps.
 */
package com.sytanex.nebulos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FourByThreeTest {
    @Test
    public void writesTheFillIntoTheGameSettingsAndTakesItOutAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File userRoot = new File(context.getFilesDir(), "dolphin");
        File ini = new File(userRoot, "GameSettings/SMNE01.ini");
        ini.getParentFile().mkdirs();
        // These are the user's own settings, which must survive both rewrites byte for byte.
        String own = "[Core]\nCPUThread = True\n";
        Files.write(ini.toPath(), own.getBytes(StandardCharsets.UTF_8));

        FourByThree.INSTANCE.setEnabled(context, "SMNE01", true);
        // prepare returns true when the feature is on and the ini was rewritten. The block is
        // appended after own and a blank line; it opens with the Wii and Video_Settings sections
        // and ends with the Gecko_Enabled entry.
        assertTrue(FourByThree.INSTANCE.prepare(context, userRoot, "SMNE01"));
        String on = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        assertTrue(on, on.startsWith(own + "\n[Wii]\nWidescreen = False\n\n[Video_Settings]\nSuggestedAspectRatio = 2\n\n[Gecko]\n$Nebulos 4:3 Fill Screen [Dolphin Wiki NTSC-U 4:3, rev2 port]\n201C4240 886505FB\n"));
        assertTrue(on, on.endsWith("\n[Gecko_Enabled]\n$Nebulos 4:3 Fill Screen\n"));

        // toggle flips the stored switch, so the next prepare returns false and strips the block,
        // leaving exactly own.
        FourByThree.INSTANCE.toggle(context, "SMNE01");
        assertEquals(false, FourByThree.INSTANCE.prepare(context, userRoot, "SMNE01"));
        assertEquals(own, new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8));
        // A title without the feature is left alone.
        assertEquals(false, FourByThree.INSTANCE.prepare(context, userRoot, "GALE01"));
    }
}
