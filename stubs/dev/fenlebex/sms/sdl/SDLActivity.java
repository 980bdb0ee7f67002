// Stand-in for the Sunshine port's copy of SDL2's activity (package dev.fenlebex.sms.sdl); the
// shared behaviour is in standin.SdlActivity. SDL's joystick subsystem is set up with it: the
// handler is created on create, polled when the engine starts and given joystick motion.
package dev.fenlebex.sms.sdl;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;

public class SDLActivity extends standin.SdlActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (SDLControllerManager.mJoystickHandler == null) SDLControllerManager.mJoystickHandler = new SDLJoystickHandler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void main() {
        SDLControllerManager.mJoystickHandler.pollInputDevices();
        super.main();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0 && SDLControllerManager.mJoystickHandler.handleMotionEvent(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }
}
