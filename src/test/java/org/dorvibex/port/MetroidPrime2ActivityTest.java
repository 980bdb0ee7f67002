/*
 * After NativeDir.install, starts MetroidPrime2Activity with the nebulos.echoes.path and
 * nebulos.title extras and checks the static fields of dev.echoes.sdl's SDLActivity. Beyond
 * reporting no broken libraries, it expects port_paths.txt in filesDir once setup returns. The SDL
 * layout's last child must be a TouchControlsView, so under default ViewGroup ordering the
 * controls are drawn after the earlier children and over them. A native-graphics screenshot is
 * saved as mp2-start.
 */
package org.dorvibex.port;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.Screens;

import dev.echoes.sdl.SDLActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetroidPrime2ActivityTest {
    @Test
    public void startsAsItsCoreStartsItAndLaysItsControlsOverTheGame() throws Exception {
        NativeDir.install();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MetroidPrime2Activity.class)
                .putExtra("nebulos.echoes.path", "/games/made-up.iso").putExtra("nebulos.title", "Made-up game");
        MetroidPrime2Activity activity = Robolectric.buildActivity(MetroidPrime2Activity.class, launch).setup().get();
        assertFalse(SDLActivity.mBrokenLibraries);
        assertTrue(new File(activity.getFilesDir(), "port_paths.txt").isFile());
        ViewGroup layout = SDLActivity.mLayout;
        // Only the last child is checked; a TouchControlsView at any other index fails this
        // assertion.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof TouchControlsView);
        Screens.save(activity.getWindow().getDecorView(), "mp2-start");
    }
}
