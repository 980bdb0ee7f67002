// Stand-in for the msr engine's copy of SDL's activity (package com.sytanex.nebulos.core.msr.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.msr.sdl;

public class SDLActivity extends standin.SdlActivity {
}
