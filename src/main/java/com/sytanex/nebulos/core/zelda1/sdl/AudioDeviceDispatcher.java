package com.sytanex.nebulos.core.zelda1.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

// Hands an audio device to one of two handlers: selector 0 picks the first, any other
// value the second.
public final class AudioDeviceDispatcher implements Consumer {
    /**
     * The Consumer is raw, so an argument that is not an AudioDeviceInfo fails the cast below
     * before either handler runs.
     */
    public final int selector;

    public AudioDeviceDispatcher(int selector) {
        this.selector = selector;
    }

    @Override
    public final void accept(Object o) {
        AudioDeviceInfo info = (AudioDeviceInfo) o;
        switch (selector) {
            case 0:
                SDLAudioManager$1.onAudioDeviceAdded(info);
                return;
            default:
                SDLAudioManager$1.onAudioDeviceRemoved(info);
                return;
        }
    }
}
