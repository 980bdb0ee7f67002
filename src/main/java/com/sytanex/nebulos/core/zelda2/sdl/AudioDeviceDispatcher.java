package com.sytanex.nebulos.core.zelda2.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

/** Forwards an audio device to one of the SDL audio manager's device handlers, chosen by {@code kind}. */
public final class AudioDeviceDispatcher implements Consumer {
    public final int kind;

    public AudioDeviceDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        // Only kind 0 goes to the added-device handler; every other value, not just 1, goes to the
        // removed-device handler.
        switch (this.kind) {
            case 0:
                // The argument must be an AudioDeviceInfo, or the cast throws ClassCastException.
                SDLAudioManager$1.handleAddedDevice((AudioDeviceInfo) obj);
                return;
            default:
                SDLAudioManager$1.handleRemovedDevice((AudioDeviceInfo) obj);
                return;
        }
    }
}
