// Stand-in for the smw engine's copy of SDL's activity (package com.sytanex.nebulos.core.smw.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.smw.sdl;

public class SDLActivity extends standin.SdlActivity {
}
