package unnamed;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** The typed getParcelableExtra of API 33 for the USB device extra. */
public final class UsbIntents {
    private UsbIntents() {}

    public static Object getUsbDevice(Intent intent) { return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class); }
}
