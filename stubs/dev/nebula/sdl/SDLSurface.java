// Stand-in for the Galaxy port (SDL3)'s copy of SDL's surface view (package dev.nebula.sdl).
package dev.nebula.sdl;

import android.content.Context;

public class SDLSurface extends standin.SdlSurface {
    public SDLSurface(Context context) {
        super(context);
    }
}
