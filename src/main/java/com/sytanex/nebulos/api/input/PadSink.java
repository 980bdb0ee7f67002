/*
 * Receives each pad transition as a pad plus a pressed flag.
 */
package com.sytanex.nebulos.api.input;

import com.sytanex.nebulos.api.Pad;

/** Sink for pad transitions. */
public interface PadSink {
    void onPad(Pad pad, boolean pressed);
}
