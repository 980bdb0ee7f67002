// Stand-in for the tmc engine's copy of SDL's activity (package com.sytanex.nebulos.core.tmc.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.tmc.sdl;

public class SDLActivity extends standin.SdlActivity {
}
