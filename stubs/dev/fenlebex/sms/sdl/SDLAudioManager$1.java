// Stand-in for the audio-device callback class of SDL's audio manager in dev.fenlebex.sms.sdl: it keeps the
// engine's list of audio devices.
package dev.fenlebex.sms.sdl;

import android.media.AudioDeviceInfo;

import standin.SdlActivity;

public final class SDLAudioManager$1 {
    private SDLAudioManager$1() {}

    public static void onDeviceAdded(AudioDeviceInfo device) {
        synchronized (SdlActivity.mAudioDevices) { SdlActivity.mAudioDevices.add(device); }
    }

    public static void onDeviceRemoved(AudioDeviceInfo device) {
        synchronized (SdlActivity.mAudioDevices) { SdlActivity.mAudioDevices.remove(device); }
    }
}
