package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * AndroidX's WindowInsetsControllerCompat as it works from API 30, under the name the code uses:
 * the window's own insets controller and the keyboard controller beside it.
 */
public class SystemBarsController {
    public final WindowInsetsController insets;
    public final LayoutRegistry keyboard;

    public SystemBarsController(Window window, LayoutRegistry keyboard) {
        this.insets = window.getInsetsController();
        this.keyboard = keyboard;
    }

    /** Bars brought back by a swipe stay transient. */
    public void applyBehavior() { insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
}
