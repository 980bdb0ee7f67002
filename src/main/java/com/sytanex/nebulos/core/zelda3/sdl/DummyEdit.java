/*
 * Invisible focusable view that poses as a text editor so the soft keyboard can attach to it. It
 * hands the IME an SDLInputConnection, passes key events to SDLActivity.handleKeyEvent with that
 * connection, and reports keyboard focus loss when Back is released while SDLActivity's text edit
 * view is visible.
 */
package com.sytanex.nebulos.core.zelda3.sdl;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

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
        SDLInputConnection SDLInputConnection = new SDLInputConnection(this, true);
        // Multi-line text input, with IME flags that keep the keyboard from going fullscreen or
        // showing an extract view.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // Saved for onKey; it stays null until the IME has asked for a connection.
        this.ic = SDLInputConnection;
        return SDLInputConnection;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return SDLActivity.handleKeyEvent(v, keyCode, event, this.ic);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        View mTextEdit;
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && (mTextEdit = SDLActivity.mTextEdit) != null && mTextEdit.getVisibility() == View.VISIBLE) {
            SDLActivity.onNativeKeyboardFocusLost();
        }
        // The result comes from the superclass, so the Back check does not itself consume the
        // event.
        return super.onKeyPreIme(keyCode, event);
    }
}
