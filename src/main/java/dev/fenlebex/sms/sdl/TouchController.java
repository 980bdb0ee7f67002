/*
 * Feeds a virtual on-screen gamepad into SDL's controller input under one fixed device id. install
 * swaps SDLControllerManager's joystick handler for one that registers that device on its first
 * successful poll and handles no motion events. axis and button then forward values and press or
 * release events tagged with the same id.
 */
package dev.fenlebex.sms.sdl;

import android.util.Log;
import android.view.MotionEvent;

public final class TouchController {
    private TouchController() {}

    /**
     * Registration and every axis or button event share this id, so SDL routes them all to one
     * device.
     */
    public static final int DEVICE_ID = -5459283;
    private static final int AXES = 6;
    private static final int BUTTONS = 31823;

    public static void axis(int axis, float value) {
        SDLControllerManager.onNativeJoy(DEVICE_ID, axis, value);
    }

    public static void button(int button, boolean down) {
        if (down) SDLControllerManager.onNativePadDown(DEVICE_ID, button);
        else SDLControllerManager.onNativePadUp(DEVICE_ID, button);
    }

    public static void install() {
        // The handler is replaced only when one is already set; with none, install does nothing.
        if (SDLControllerManager.mJoystickHandler == null) return;
        SDLControllerManager.mJoystickHandler =
                new SDLJoystickHandler() {
                    // Set once the virtual joystick has been registered with SDL.
                    private boolean added;

                    @Override
                    public void pollInputDevices() {
                        // A failed registration (negative result) leaves added false, so the next
                        // poll tries again.
                        if (added) return;
                        added =
                                SDLControllerManager.nativeAddJoystick(
                                                DEVICE_ID,
                                                "Touch screen controls",
                                                "sms-touch-controls",
                                                0, 0, false, BUTTONS, AXES, 0x3f,
                                                0, 0)
                                        >= 0;
                        Log.i(
                                "SunshineCore",
                                added
                                        ? "touch screen controls added"
                                        : "touch screen controls not added");
                    }

                    @Override
                    public boolean handleMotionEvent(MotionEvent event) {
                        return false;
                    }
                };
    }
}
