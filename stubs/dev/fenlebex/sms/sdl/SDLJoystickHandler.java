// Stand-in for SDL2's default joystick handler of the Sunshine port: it finds no device of its own
// and leaves motion to the activity.
package dev.fenlebex.sms.sdl;

import android.view.MotionEvent;

public class SDLJoystickHandler {
    public void pollInputDevices() {}

    public boolean handleMotionEvent(MotionEvent event) {
        return false;
    }
}
