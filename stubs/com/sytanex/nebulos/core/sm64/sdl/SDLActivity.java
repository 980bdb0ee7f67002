// Stand-in for the sm64 engine's copy of SDL's activity (package com.sytanex.nebulos.core.sm64.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.sm64.sdl;

public class SDLActivity extends standin.SdlActivity {
}
