// Stand-in for the smb1 engine's copy of SDL's activity (package com.sytanex.nebulos.core.smb1.sdl); the shared behaviour is in standin.SdlActivity.
package com.sytanex.nebulos.core.smb1.sdl;

public class SDLActivity extends standin.SdlActivity {
}
