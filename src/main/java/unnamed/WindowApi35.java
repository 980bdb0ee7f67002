package unnamed;

import android.view.Window;

/** The API 35 window setup of the game activity: the game's chosen frame rate is kept. */
public final class WindowApi35 {
    private WindowApi35() {}

    public static void configure(Window window) { window.setFrameRatePowerSavingsBalanced(false); }
}
