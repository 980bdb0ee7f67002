/*
 * Adapts audio device callbacks to a Consumer: kind 0 passes each device to
 * SDLAudioManager$1.handleDevice and any other kind to handleDeviceDefault, casting the argument
 * to AudioDeviceInfo.
 */
package com.sytanex.nebulos.core.smb1.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

public final class AudioDeviceConsumer implements Consumer {
  public final int kind;

  public AudioDeviceConsumer(int kind) {
    this.kind = kind;
  }

  @Override
  public final void accept(Object audioDeviceInfo) {
    switch (kind) {
      case 0: {
        SDLAudioManager$1.handleDevice((AudioDeviceInfo)audioDeviceInfo);
        break;
      }
      default: {
        SDLAudioManager$1.handleDeviceDefault((AudioDeviceInfo)audioDeviceInfo);
        break;
      }
    }
  }
}
