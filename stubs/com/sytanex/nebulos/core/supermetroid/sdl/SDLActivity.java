// Stand-in for the supermetroid engine's copy of SDL's activity (package com.sytanex.nebulos.core.supermetroid.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.supermetroid.sdl;

public class SDLActivity extends standin.SdlActivity {
}
