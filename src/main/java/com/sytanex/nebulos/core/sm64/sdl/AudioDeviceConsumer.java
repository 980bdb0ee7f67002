/*
 * Adapts an AudioDeviceInfo callback to a Consumer: the selector fixed at construction picks the
 * SDLAudioManager$1 handler, 0 choosing handleAudioDevice and every other value
 * handleOtherAudioDevice, with each argument cast to AudioDeviceInfo.
 */
package com.sytanex.nebulos.core.sm64.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

public final class AudioDeviceConsumer implements Consumer {
    public final int selector;

    public AudioDeviceConsumer(int i) {
        this.selector = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.selector) {
            case 0:
                SDLAudioManager$1.handleAudioDevice((AudioDeviceInfo) obj);
                break;
            default:
                SDLAudioManager$1.handleOtherAudioDevice((AudioDeviceInfo) obj);
                break;
        }
    }
}
