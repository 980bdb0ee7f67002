// Stand-in for the recompiled ports' SDL front end's copy of SDL's surface view (package com.sytanex.recompsdl).
package com.sytanex.recompsdl;

import android.content.Context;

public class SDLSurface extends standin.SdlSurface {
    public SDLSurface(Context context) {
        super(context);
    }
}
