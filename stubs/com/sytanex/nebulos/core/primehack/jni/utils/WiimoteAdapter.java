// Stand-in for the Dolphin-based engine's Wii remote adapter: the USB manager it polls adapters with.
package com.sytanex.nebulos.core.primehack.jni.utils;

import android.hardware.usb.UsbManager;

public final class WiimoteAdapter {
    public static UsbManager manager;

    private WiimoteAdapter() {}
}
