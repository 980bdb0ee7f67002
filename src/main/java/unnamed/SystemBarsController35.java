package unnamed;

import android.view.Window;

/** AndroidX's WindowInsetsControllerCompat from API 35, under the name the code uses. */
public final class SystemBarsController35 extends SystemBarsController {
    public SystemBarsController35(Window window, LayoutRegistry keyboard) { super(window, keyboard); }
}
