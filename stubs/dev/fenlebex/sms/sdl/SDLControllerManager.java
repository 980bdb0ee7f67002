// Stand-in for SDL2's controller manager of the Sunshine port: the joystick handler and the
// native joystick entry points (in the engine library stand-in, stubs/native/engine.c).
package dev.fenlebex.sms.sdl;

public class SDLControllerManager {
    public static SDLJoystickHandler mJoystickHandler;

    public static native int nativeAddJoystick(int deviceId, String name, String desc, int vendorId, int productId,
            boolean isAccelerometer, int buttonMask, int naxes, int axisMask, int nhats, int nballs);

    public static native void onNativePadDown(int deviceId, int keycode);

    public static native void onNativePadUp(int deviceId, int keycode);

    public static native void onNativeJoy(int deviceId, int axis, float value);
}
