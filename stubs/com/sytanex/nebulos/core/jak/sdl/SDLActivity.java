// Stand-in for the jak engine's copy of SDL's activity (package com.sytanex.nebulos.core.jak.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.jak.sdl;

public class SDLActivity extends standin.SdlActivity {
}
