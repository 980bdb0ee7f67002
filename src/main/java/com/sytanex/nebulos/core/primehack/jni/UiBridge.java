package com.sytanex.nebulos.core.primehack.jni;

import android.util.Log;

import unnamed.ShaderProgressListener;
import unnamed.Transform;

/**
 * Forwards notices and shader compilation progress to sinks set by the embedder, if any.
 */
public final class UiBridge {
    private UiBridge() {
    }

    public static volatile ShaderProgressListener shaderSink;

    public static volatile Transform noticeSink;

    public static final UiBridge INSTANCE = new UiBridge();

    public static final void notice(CharSequence text) {
        text.getClass();
        Log.i("NebulosUi", "notice: " + text);
        // The volatile field is read once, so a sink cleared by another thread between the check
        // and the call cannot cause a null call.
        Transform s = noticeSink;
        if (s != null) {
            s.invoke(text.toString());
        }
    }

    public static final void shaderProgress(int compiled, int total, boolean conquered) {
        ShaderProgressListener s = shaderSink;
        // Progress is dropped when no sink is set; nothing is logged.
        if (s == null) return;
        s.onProgress(compiled, total, conquered);
    }
}
