/*
 * After NativeDir.install, starts ValmeLinActivity with the nebulos.smo.path and nebulos.title
 * extras. It checks SDLActivity's static state: mBrokenLibraries must stay false and mLayout must
 * be shown. It then saves a screenshot of the decor view as valmelin-start. Native graphics mode
 * is on, so the saved image comes from real drawing.
 */
package com.valmelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.Screens;
import com.sytanex.recompsdl.SDLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValmeLinActivityTest {
    @Test
    public void startsAsItsCoresStartItAndShowsItsSurface() throws Exception {
        NativeDir.install();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ValmeLinActivity.class)
                .putExtra("nebulos.smo.path", "/games/made-up").putExtra("nebulos.title", "Made-up game");
        ValmeLinActivity activity = Robolectric.buildActivity(ValmeLinActivity.class, launch).setup().get();
        assertFalse(SDLActivity.mBrokenLibraries);
        assertTrue(SDLActivity.mLayout.isShown());
        Screens.save(activity.getWindow().getDecorView(), "valmelin-start");
    }
}
