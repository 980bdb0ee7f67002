// Stand-in for the Galaxy port (SDL3)'s copy of SDL's activity (package dev.nebula.sdl); the shared behaviour is in standin.SdlActivity.
package dev.nebula.sdl;

import android.content.Context;

public class SDLActivity extends standin.SdlActivity {
    @Override
    public SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }
}
