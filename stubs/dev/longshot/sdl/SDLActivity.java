// Stand-in for the Longshot port's copy of SDL's activity (package dev.longshot.sdl); the shared behaviour is in standin.SdlActivity.
package dev.longshot.sdl;

public class SDLActivity extends standin.SdlActivity {
}
