package unnamed;

import android.view.View;

import androidx.core.view.SoftwareKeyboardControllerCompat;

/** AndroidX's SoftwareKeyboardControllerCompat, under the name the code uses. */
public final class LayoutRegistry {
    private final SoftwareKeyboardControllerCompat controller;

    public LayoutRegistry(View view) { controller = new SoftwareKeyboardControllerCompat(view); }

    public void hide() { controller.hide(); }
}
