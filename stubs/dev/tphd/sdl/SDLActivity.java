// Stand-in for the Twilight Princess HD port's copy of SDL's activity (package dev.tphd.sdl); the shared behaviour is in standin.SdlActivity.
package dev.tphd.sdl;

public class SDLActivity extends standin.SdlActivity {
}
