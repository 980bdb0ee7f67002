// Stand-in for the Galaxy 2 port's copy of SDL's activity (package dev.smg2.sdl); the shared behaviour is in standin.SdlActivity.
package dev.smg2.sdl;

import android.content.Context;

public class SDLActivity extends standin.SdlActivity {
    @Override
    public SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }
}
