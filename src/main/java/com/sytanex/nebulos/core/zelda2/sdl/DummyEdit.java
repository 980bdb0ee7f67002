/*
 * Reports itself as a text editor, gives the input method an SDLInputConnection, and sends key
 * events to SDLActivity.handleKeyEvent along with that connection.
 */
package com.sytanex.nebulos.core.zelda2.sdl;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/*
 * Invisible view that takes focus and receives key events and text input
 * for the on-screen keyboard.
 */
class DummyEdit extends View implements View.OnKeyListener {
    InputConnection ic;

    public DummyEdit(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnKeyListener(this);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A new connection is built on each request and stored in ic, so onKey always passes the
        // one most recently given to the input method.
        ic = new SDLInputConnection(this, true);

        outAttrs.inputType = InputType.TYPE_CLASS_TEXT |
                             InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN |
                              EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        return ic;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // ic stays null until the input method has asked for a connection.
        return SDLActivity.handleKeyEvent(v, keyCode, event, ic);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // Back released while the text field is shown: treat it as the keyboard being closed.
        if (event.getAction()==KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (SDLActivity.mTextEdit != null && SDLActivity.mTextEdit.getVisibility() == View.VISIBLE) {
                SDLActivity.onNativeKeyboardFocusLost();
            }
        }
        // The event still goes to the superclass, so Back is reported but not consumed here.
        return super.onKeyPreIme(keyCode, event);
    }
}
