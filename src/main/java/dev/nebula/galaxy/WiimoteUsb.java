/*
 * Lets native code find and drive USB HID interfaces of devices matching one vendor id and two
 * product ids. slots lists, as int keys, the HID interfaces with an interrupt IN endpoint on
 * permitted matching devices, asking permission once per device. open claims one interface and
 * starts a Slot thread that streams input reports to nativeReport, and write sends output reports
 * as control transfers. Static state (manager, context, the one open Slot, the asked set) is
 * guarded by the class lock; init must run first and registers a receiver that calls nativeArrived
 * on attach or a permission answer and cleans up on detach.
 */
package dev.nebula.galaxy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import unnamed.HashUtil;
import unnamed.UsbIntents;

/** USB access to Wii Remote devices for the native code, one open slot at a time. */
final class WiimoteUsb {
    private static final String TAG = "NebulaWiimote";
    private static final String PERMISSION_SUFFIX = ".WIIMOTE_USB_PERMISSION";
    private static final int VENDOR = 0x057e;
    private static final int PRODUCT = 0x0306;
    private static final int PRODUCT_TR = 0x0330;
    /**
     * Each requestWait blocks at most this long, which bounds how soon run notices that running
     * went false.
     */
    private static final int READ_WAIT_MS = 250;
    private static final int WRITE_TIMEOUT_MS = 1000;

    private WiimoteUsb() {}

    /**
     * Owns one claimed interface; run reads input reports while write uses connection and iface
     * from other threads.
     */
    public static final class Slot extends Thread {
        final int key;
        final UsbDevice device;
        final UsbInterface iface;
        final UsbEndpoint in;
        final UsbDeviceConnection connection;
        /**
         * volatile because finish clears it from another thread while run polls it.
         */
        private volatile boolean running = true;

        public Slot(int key, UsbDevice device, UsbInterface iface, UsbEndpoint in, UsbDeviceConnection connection) {
            super("Nebula Wiimote USB");
            this.key = key;
            this.device = device;
            this.iface = iface;
            this.in = in;
            this.connection = connection;
        }

        /**
         * Each wait in run lasts at most READ_WAIT_MS, so the 1 s join normally sees the thread
         * end; the interface is released and the connection closed afterwards regardless, and an
         * interrupt is re-flagged on the caller.
         */
        public void finish() {
            running = false;
            try {
                join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            connection.releaseInterface(iface);
            connection.close();
        }

        @Override
        public void run() {
            var read = new UsbRequest();
            // If the request cannot be bound to the endpoint, the native side is told at once that
            // this key is gone.
            if (!read.initialize(connection, in)) {
                nativeGone(key);
                return;
            }
            // At least 32 bytes, or the endpoint's max packet size if larger: a 16-byte endpoint
            // still gets a 32-byte buffer.
            var buffer = ByteBuffer.allocate(Math.max(in.getMaxPacketSize(), 32));

            // One read is kept in flight; queued stops a timeout from queueing the same buffer
            // twice.
            boolean queued = false;
            while (running) {
                if (!queued) {
                    ((Buffer) buffer).clear();
                    if (!read.queue(buffer)) break;
                    queued = true;
                }
                UsbRequest done;
                try {
                    // When nothing completes within 250 ms a TimeoutException is thrown, and the
                    // loop rechecks running with the same read still queued.
                    done = connection.requestWait(READ_WAIT_MS);
                } catch (TimeoutException ignored) {
                    continue;
                } catch (RuntimeException e) {
                    Log.w(TAG, "slot read failed", e);
                    break;
                }
                if (done == null) break;      // The connection failed.
                if (done != read) continue;   // Not our read request.
                queued = false;
                // On completion the position equals the number of bytes received; empty reads are
                // not forwarded.
                if (buffer.position() > 0) nativeReport(key, buffer.array(), buffer.position());
            }
            // nativeGone only when the loop ended by itself; when finish stopped it, running is
            // false, and detached has already called nativeGone.
            if (running) nativeGone(key);
            // Cancels a read that may still be queued before the request is closed.
            read.cancel();
            read.close();
        }
    }

    private static native void nativeInit();
    private static native void nativeArrived();
    private static native void nativeReport(int key, byte[] data, int length);
    private static native void nativeGone(int key);

    private static UsbManager usb;
    private static Context context;
    /**
     * The single slot whose thread is running, or null.
     */
    private static Slot open;
    /**
     * Device ids already sent a permission request; detached removes the id so it can be asked
     * again.
     */
    private static final Set<Integer> asked = new HashSet<>();

    /** Sets up USB access once and listens for attach, detach and permission broadcasts. */
    public static synchronized void init(Context ctx) {
        if (usb != null) return;
        usb = (context = ctx.getApplicationContext()).getSystemService(UsbManager.class);
        // Without a USB manager nothing is registered and usb stays null, so a later init tries
        // again and slots returns an empty array.
        if (usb == null) return;
        var events = new IntentFilter();
        events.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        events.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        events.addAction(context.getPackageName() + PERMISSION_SUFFIX);
        var receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                // Non-matching devices are ignored; any other action, attach or a permission
                // answer, ends in nativeArrived.
                var device = deviceOf(intent);
                if (device == null || !isBar(device)) return;
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
                    detached(device);
                else
                    nativeArrived();
            }
        };
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // broadcasts.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(receiver, events, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, events);
        nativeInit();
    }

    private static UsbDevice deviceOf(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33)
            return (UsbDevice) UsbIntents.getUsbDevice(intent);
        // "device" is the key of UsbManager.EXTRA_DEVICE.
        return (UsbDevice) intent.getParcelableExtra("device");
    }

    private static synchronized void detached(UsbDevice device) {
        // Compared by device id because the detach broadcast carries its own UsbDevice object;
        // native code hears nativeGone before the slot is finished.
        if (open != null && open.device.getDeviceId() == device.getDeviceId()) {
            nativeGone(open.key);
            closeOpen();
        }
        asked.remove(device.getDeviceId());
    }

    /**
     * A key that is not the open slot's is ignored.
     */
    public static synchronized void close(int key) {
        if (open != null && open.key == key) closeOpen();
    }

    private static void closeOpen() {
        if (open != null) {
            open.finish();
            open = null;
        }
    }

    /** Keys of the HID interfaces on permitted devices; asks permission once for the rest. */
    public static synchronized int[] slots() {
        if (usb == null) return new int[0];
        var result = new ArrayList<Integer>();
        for (var device : usb.getDeviceList().values()) {
            if (!isBar(device)) continue;
            if (!usb.hasPermission(device)) {
                // Ask once per device; the answer comes back as a broadcast.
                if (asked.add(device.getDeviceId())) {
                    // The intent is limited to this package and its action matches the receiver's
                    // filter; the device id as request code gives each device its own
                    // PendingIntent, and FLAG_MUTABLE lets the system add the device and
                    // permission result.
                    var intent = new Intent(context.getPackageName() + PERMISSION_SUFFIX)
                            .setPackage(context.getPackageName());
                    usb.requestPermission(device, PendingIntent.getBroadcast(context,
                            device.getDeviceId(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                }
                continue;
            }
            // At most 16 interfaces because a key holds the index in four bits.
            for (int i = 0; i < device.getInterfaceCount() && i < 16; i++)
                if (isSlot(device.getInterface(i))) result.add(key(device, i));
        }
        var array = new int[result.size()];
        for (int i = 0; i < array.length; i++) array[i] = result.get(i);
        return array;
    }

    private static UsbDevice device(int key) {
        Iterator<?> devices = HashUtil.deviceIterator(usb);
        while (devices.hasNext()) {
            var device = (UsbDevice) devices.next();
            // key >>> 4 recovers the device id that key(...) shifted left.
            if (device.getDeviceId() == (key >>> 4) && isBar(device)) return device;
        }
        return null;
    }

    private static boolean isBar(UsbDevice device) {
        return device.getVendorId() == VENDOR
                && (device.getProductId() == PRODUCT || device.getProductId() == PRODUCT_TR);
    }

    private static boolean isSlot(UsbInterface iface) {
        if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) return false;
        return inEndpoint(iface) != null;
    }

    private static UsbEndpoint inEndpoint(UsbInterface iface) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            var ep = iface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN
                    && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) return ep;
        }
        return null;
    }

    /**
     * Device id 5, interface 2 gives (5 << 4) | 2 = 82; open recovers 82 & 0xf = 2 and device
     * recovers 82 >>> 4 = 5.
     */
    private static int key(UsbDevice device, int iface) {
        return (device.getDeviceId() << 4) | iface;
    }

    /** Opens the slot with this key, closing any open one first. */
    public static synchronized boolean open(int key) {
        // Any open slot is finished first, even when the new key then proves invalid and false is
        // returned.
        closeOpen();
        var device = usb != null ? device(key) : null;
        if (device == null) return false;
        int index = key & 0xf;
        // The index is checked against the device's current interface count before it is used.
        if (index >= device.getInterfaceCount()) return false;
        var iface = device.getInterface(index);
        var in = inEndpoint(iface);
        if (in == null) return false;
        var connection = usb.openDevice(device);
        if (connection == null) return false;
        // force = true detaches a kernel driver bound to the interface; on failure the connection
        // is closed before returning.
        if (!connection.claimInterface(iface, true)) {
            connection.close();
            return false;
        }
        open = new Slot(key, device, iface, in, connection);
        open.start();
        return true;
    }

    /** Sends an output report to the open slot as a HID SET_REPORT control transfer. */
    public static boolean write(int key, byte[] data, int length) {
        Slot slot;
        // Only reading open is locked, so write does not wait behind open or close, whose finish
        // can block for up to a second.
        synchronized (WiimoteUsb.class) {
            slot = open;
        }
        // An empty report is refused because data[0] supplies the report id.
        if (slot == null || slot.key != key || length < 1) return false;
        // Host-to-device class request to an interface: request 0x09 is HID SET_REPORT, and wValue
        // has output type 2 in the high byte and the report id in the low, so data[0] = 0x11 gives
        // 0x0211; a negative result means failure.
        return slot.connection.controlTransfer(
                UsbConstants.USB_TYPE_CLASS | 0x01, 0x09, 0x0200 | (data[0] & 0xff),
                slot.iface.getId(), data, 0, length, WRITE_TIMEOUT_MS) >= 0;
    }
}
