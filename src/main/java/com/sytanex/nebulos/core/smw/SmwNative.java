/*
 * Declares the JNI calls into the native game; SmwSession wraps each one and swallows
 * UnsatisfiedLinkError when the native library is not linked.
 */
package com.sytanex.nebulos.core.smw;

public final class SmwNative {
   private SmwNative() {
   }

   public static native void nativeAxis(int axis, int value);

   public static native void nativeButton(int button, boolean pressed);

   public static native void nativeReleaseAll();

   public static native void nativeSetPaused(boolean paused);

   public static native void nativeStart();

   public static native boolean nativeState(String path, boolean save);
}
