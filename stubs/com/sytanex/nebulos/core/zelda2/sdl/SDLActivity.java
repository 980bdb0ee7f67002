// Stand-in for the zelda2 engine's copy of SDL's activity (package com.sytanex.nebulos.core.zelda2.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.zelda2.sdl;

public class SDLActivity extends standin.SdlActivity {
}
