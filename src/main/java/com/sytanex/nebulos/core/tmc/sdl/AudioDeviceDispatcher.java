/*
 * Wraps a fixed int selector in a Consumer so that audio devices reach either the added or the
 * removed callback of SDLAudioManager$1, the choice being made once per dispatcher.
 */
package com.sytanex.nebulos.core.tmc.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

/** Forwards an audio device to SDLAudioManager's added handler (kind 0)
 *  or to its removed handler (any other kind). */
public final class AudioDeviceDispatcher implements Consumer<AudioDeviceInfo> {

    @Override
    public void accept(AudioDeviceInfo device) {
        switch (kind) {
            case 0:  SDLAudioManager$1.onAudioDeviceAdded(device);   break;
            default: SDLAudioManager$1.onAudioDeviceRemoved(device); break;
        }
    }

    /**
     * Final, so one dispatcher never switches handlers after construction.
     */
    public final int kind;

    public AudioDeviceDispatcher(int kind) { this.kind = kind; }
}
