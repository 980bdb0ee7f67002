/*
 * Extends the SDL surface so native code is told whether a drawable surface exists.
 */
package com.sytanex.nebulos.core.otherm;

import android.content.Context;
import android.view.SurfaceHolder;

import com.sytanex.recompsdl.SDLSurface;

public class OthermSurface extends SDLSurface {
   public OthermSurface(Context context) {
      super(context);
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      super.surfaceChanged(holder, format, w, h);
      // Ready is reported only when the base class has marked the surface ready after handling the
      // change.
      if (this.mIsSurfaceReady) {
         nativeSetSurfaceReady(true);
      }
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      // Native code is told first, before the base class handles the surface's destruction.
      nativeSetSurfaceReady(false);
      super.surfaceDestroyed(holder);
   }

   private static native void nativeSetSurfaceReady(boolean ready);
}
