/*
 * After NativeDir.install, starts GameActivity with the nebulos.galaxy.path and nebulos.title
 * extras. It checks the static fields of dev.nebula.sdl's SDLActivity: no broken libraries, and at
 * least one TouchControlsView among the layout's children, at any position. It then saves a
 * native-graphics screenshot as galaxy-start.
 */
package dev.nebula.galaxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.Screens;

import dev.nebula.sdl.SDLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
    @Test
    public void startsAsItsCoreStartsItAndShowsItsTouchControls() throws Exception {
        NativeDir.install();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("nebulos.galaxy.path", "/games/made-up.iso").putExtra("nebulos.title", "Made-up game");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        assertFalse(SDLActivity.mBrokenLibraries);
        ViewGroup layout = SDLActivity.mLayout;
        boolean controls = false;
        // |= keeps controls true once any child matches. A layout with no children leaves it
        // false, and the assertion fails.
        for (int i = 0; i < layout.getChildCount(); i++) controls |= layout.getChildAt(i) instanceof TouchControlsView;
        assertTrue(controls);
        Screens.save(activity.getWindow().getDecorView(), "galaxy-start");
    }
}
