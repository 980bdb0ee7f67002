// Stand-in for the Corruption port's copy of SDL's activity (package dev.corruption.sdl); the shared behaviour is in standin.SdlActivity.
package dev.corruption.sdl;

public class SDLActivity extends standin.SdlActivity {
}
