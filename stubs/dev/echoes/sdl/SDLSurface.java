// Stand-in for the Echoes port's copy of SDL's surface view (package dev.echoes.sdl).
package dev.echoes.sdl;

import android.content.Context;

public class SDLSurface extends standin.SdlSurface {
    public SDLSurface(Context context) {
        super(context);
    }
}
