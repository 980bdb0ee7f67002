// Stand-in for the audio-device callback class of SDL's audio manager in com.sytanex.nebulos.core.msr.sdl: it keeps the
// engine's list of audio devices.
package com.sytanex.nebulos.core.msr.sdl;

import android.media.AudioDeviceInfo;

import standin.SdlActivity;

public final class SDLAudioManager$1 {
    private SDLAudioManager$1() {}

    public static void acceptDevice(AudioDeviceInfo device) {
        synchronized (SdlActivity.mAudioDevices) { SdlActivity.mAudioDevices.add(device); }
    }

    public static void acceptDeviceDefault(AudioDeviceInfo device) {
        synchronized (SdlActivity.mAudioDevices) { SdlActivity.mAudioDevices.remove(device); }
    }
}
