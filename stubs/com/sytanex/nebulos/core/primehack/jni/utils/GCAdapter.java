// Stand-in for the Dolphin-based engine's GameCube adapter: the USB manager it polls adapters with.
package com.sytanex.nebulos.core.primehack.jni.utils;

import android.hardware.usb.UsbManager;

public final class GCAdapter {
    public static UsbManager manager;

    private GCAdapter() {}
}
