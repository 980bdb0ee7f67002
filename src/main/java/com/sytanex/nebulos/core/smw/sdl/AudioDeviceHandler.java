/*
 * Adapts one Consumer of AudioDeviceInfo to two device callbacks, with the constructor's integer
 * choosing which static handler of SDLAudioManager$1 gets each accepted device.
 */
package com.sytanex.nebulos.core.smw.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

public final class AudioDeviceHandler implements Consumer {
    // Selects which handler of SDLAudioManager$1 receives the device.
    public final int variant;

    public AudioDeviceHandler(int i) {
        this.variant = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.variant;
        AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo) obj;
        // Only 0 routes to onDeviceAdded; every other value, negative ones included, routes to
        // onDeviceRemoved.
        switch (i) {
            case 0:
                SDLAudioManager$1.onDeviceAdded(audioDeviceInfo);
                return;
            default:
                SDLAudioManager$1.onDeviceRemoved(audioDeviceInfo);
                return;
        }
    }
}
