// Stand-in for SDL's input connection of the zelda3 engine: text typed on the soft keyboard is
// committed to the engine's text field.
package com.sytanex.nebulos.core.zelda3.sdl;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class SDLInputConnection extends BaseInputConnection {
    public SDLInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }
}
