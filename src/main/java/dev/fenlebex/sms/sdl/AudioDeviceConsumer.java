/*
 * Routes an audio device callback to SDLAudioManager$1, picking the removal or addition handler by
 * the mode fixed at construction.
 */
package dev.fenlebex.sms.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

public final class AudioDeviceConsumer implements Consumer {
    public final int mode;

    public AudioDeviceConsumer(int mode) {
        this.mode = mode;
    }

    @Override
    public final void accept(Object audioDeviceInfo) {
        // Mode 0 means removal, and any other value, such as 1, means addition.
        switch (this.mode) {
            case 0:
                SDLAudioManager$1.onDeviceRemoved((AudioDeviceInfo) audioDeviceInfo);
                break;
            default:
                SDLAudioManager$1.onDeviceAdded((AudioDeviceInfo) audioDeviceInfo);
                break;
        }
    }
}
