package com.sytanex.nebulos.core.supermetroid.sdl;

import android.media.AudioDeviceInfo;

import java.util.function.Consumer;

/** Hands each audio device to one of the two SDLAudioManager handlers, chosen by kind. */
public final class AudioDeviceDispatcher implements Consumer<Object> {
   public final int kind;

   public AudioDeviceDispatcher(int kind) {
      this.kind = kind;
   }

   @Override
   public final void accept(Object o) {
      int kind = this.kind;
      // Anything that is not an AudioDeviceInfo throws ClassCastException here.
      AudioDeviceInfo info = (AudioDeviceInfo) o;
      // Only kind 0 goes to handleDevice; every other value, negatives included, goes to
      // handleOtherDevice.
      switch(kind) {
         case 0:
            SDLAudioManager$1.handleDevice(info);
            break;
         
         default:
            SDLAudioManager$1.handleOtherDevice(info);
      }
   }
}
