package unnamed;

import android.hardware.usb.UsbManager;

import java.util.Iterator;

/** Small shared outlines. */
public final class HashUtil {
    private HashUtil() {}

    public static Iterator<?> deviceIterator(UsbManager usb) { return usb.getDeviceList().values().iterator(); }

    public static String addSuffix(String text, String suffix) { return text.concat(suffix); }
}
