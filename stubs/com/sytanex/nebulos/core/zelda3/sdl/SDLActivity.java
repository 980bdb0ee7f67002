// Stand-in for the zelda3 engine's copy of SDL's activity (package com.sytanex.nebulos.core.zelda3.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.zelda3.sdl;

public class SDLActivity extends standin.SdlActivity {
}
