/*
 * Forwards an AudioDeviceInfo to one of two static SDLAudioManager$1 callbacks, picked by the kind
 * fixed at construction: 0 routes to onDeviceAdded and any other value to onDeviceRemoved.
 */
package com.sytanex.nebulos.core.zelda3.sdl;

public final class AudioDeviceDispatcher implements java.util.function.Consumer<android.media.AudioDeviceInfo> {
    // Selects which SDLAudioManager$1 callback receives the device.
    public final int kind;

    @Override
    public final void accept(android.media.AudioDeviceInfo arg1) {
        int i = this.kind;
        android.media.AudioDeviceInfo audioDeviceInfo = arg1;
        switch (i) {
            case 0: {
                SDLAudioManager$1.onDeviceAdded(audioDeviceInfo);
                return;
            }
            // Any kind other than 0, not only 1, is treated as a removal.
            default: {
                SDLAudioManager$1.onDeviceRemoved(audioDeviceInfo);
                return;
            }
        }
    }

    public AudioDeviceDispatcher(int i) {
        super();
        this.kind = i;
    }
}
