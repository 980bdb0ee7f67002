// Stand-in for the recompiled ports' SDL front end's copy of SDL's activity (package com.sytanex.recompsdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.recompsdl;

import android.content.Context;

public class SDLActivity extends standin.SdlActivity {
    @Override
    public SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }
}
