// Stand-in for the Aurora renderer's surface of echoes: an SDL surface the renderer draws on.
package dev.echoes.aurora;

import android.content.Context;

import dev.echoes.sdl.SDLSurface;

public class AuroraSurface extends SDLSurface {
    public AuroraSurface(Context context) {
        super(context);
    }
}
