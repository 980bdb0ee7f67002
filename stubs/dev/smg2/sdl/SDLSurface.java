// Stand-in for the Galaxy 2 port's copy of SDL's surface view (package dev.smg2.sdl).
package dev.smg2.sdl;

import android.content.Context;

public class SDLSurface extends standin.SdlSurface {
    public SDLSurface(Context context) {
        super(context);
    }
}
