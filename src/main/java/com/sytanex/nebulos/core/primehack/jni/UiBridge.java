/*
 * Lets core code report to an embedder: notice always logs the text at info level and then passes
 * it as a String to noticeSink. shaderProgress forwards its three values to shaderSink. Each call
 * does nothing more when its sink is null.
 */
package com.sytanex.nebulos.core.primehack.jni;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * Forwards notices and shader compilation progress to sinks set by the embedder, if any.
 */
public final class UiBridge {
    private UiBridge() {
    }

    public static volatile Function3<Integer, Integer, Boolean, Unit> shaderSink;

    public static volatile Function1<String, Unit> noticeSink;

    public static final UiBridge INSTANCE = new UiBridge();

    public static final void notice(CharSequence text) {
        text.getClass();
        Log.i("NebulosUi", "notice: " + text);
        Function1<String, Unit> s = noticeSink;
        if (s != null) {
            s.invoke(text.toString());
        }
    }

    public static final void shaderProgress(int compiled, int total, boolean conquered) {
        // Reading the sink once into a local means another thread clearing it between the null
        // check and the invoke cannot cause a NullPointerException.
        Function3<Integer, Integer, Boolean, Unit> s = shaderSink;
        if (s == null) return;
        s.invoke(compiled, total, conquered);
    }
}
