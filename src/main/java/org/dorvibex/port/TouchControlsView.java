package org.dorvibex.port;

import android.content.Context;
import android.view.View;

/**
 * The layer the port lays over its surface for touch controls. Under Nebulos the pad input comes
 * through the core's own controls, so this layer stays transparent and lets every touch through.
 */
public class TouchControlsView extends View {
    public TouchControlsView(Context context) {
        super(context);
        setWillNotDraw(true);
        setClickable(false);
        setFocusable(false);
    }
}
