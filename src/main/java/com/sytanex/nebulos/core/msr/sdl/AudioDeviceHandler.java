/*
 * Wraps audio devices in a Consumer whose int mode is fixed at construction, so one handler object
 * can be passed to code that walks devices and still choose between two static SDLAudioManager$1
 * callbacks.
 */
package com.sytanex.nebulos.core.msr.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

/** Forwards each audio device to one of two handlers, chosen by {@code mode}. */
public final class AudioDeviceHandler implements Consumer {
    public final int mode;

    public AudioDeviceHandler(int i) {
        this.mode = i;
    }

    @Override
    public final void accept(Object obj) {
        // Only mode 0 reaches acceptDevice; any other value, including negatives, goes to
        // acceptDeviceDefault. The raw Consumer means a non-AudioDeviceInfo argument fails at the
        // cast.
        switch (this.mode) {
            case 0:
                SDLAudioManager$1.acceptDevice((AudioDeviceInfo) obj);
                return;
            default:
                SDLAudioManager$1.acceptDeviceDefault((AudioDeviceInfo) obj);
                return;
        }
    }
}
