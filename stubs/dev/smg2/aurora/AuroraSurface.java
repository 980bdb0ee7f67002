// Stand-in for the Aurora renderer's surface of smg2: an SDL surface the renderer draws on.
package dev.smg2.aurora;

import android.content.Context;

import dev.smg2.sdl.SDLSurface;

public class AuroraSurface extends SDLSurface {
    public AuroraSurface(Context context) {
        super(context);
    }
}
