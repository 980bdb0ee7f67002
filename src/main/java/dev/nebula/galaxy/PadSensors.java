/*
 * Watches input devices and, for each physical gamepad or joystick, or each external device with a
 * vendor id and a gyroscope or accelerometer, binds one listener to those sensors and feeds
 * readings to a Sink. start creates a high-priority HandlerThread that receives input-device
 * callbacks, the initial device scan and all sensor events, so the per-device table is only
 * changed on that thread. stop swaps the table out and tears the old listeners down on that same
 * thread before quitting it. refresh keeps at most one Listening per device id and reports each
 * binding to the sink; drop removes it and reports the removal.
 */
package dev.nebula.galaxy;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.view.InputDevice;

/**
 * Hands every connected controller's motion sensors to whatever sink you give it:
 * {@code sample(deviceId, sensorType, timestampNanos, x, y, z)} in raw SensorEvent
 * units. You forward the samples to the slot of your choosing.
 */
public final class PadSensors implements InputManager.InputDeviceListener {
    /** Called on the sensor thread. */
    public interface Sink {
        /**
         * Called on each bind or rebind of a device; either or both sensors may be null, as for a
         * controller with no sensor manager.
         */
        void device(InputDevice device, Sensor gyro, Sensor accel);
        void sample(int deviceId, int sensorType, long nanos, float x, float y, float z);
        /**
         * Called only for ids that had a Listening entry.
         */
        void removed(int deviceId);
    }

    private final Context context;
    private final Sink sink;
    /**
     * Not final because stop replaces it with an empty table and hands the old one to the thread
     * for cleanup.
     */
    private SparseArray<Listening> listening = new SparseArray<>();
    private HandlerThread thread;
    private Handler handler;
    private InputManager input;

    public PadSensors(Context context, Sink sink) {
        this.context = context;
        this.sink = sink;
    }

    public synchronized void start() {
        // A second start is a no-op while a thread exists; after stop, start creates a new thread.
        if (thread != null) return;
        thread = new HandlerThread("pad-sensors", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        thread.start();
        handler = new Handler(thread.getLooper());
        input = context.getApplicationContext().getSystemService(InputManager.class);
        // Input-device callbacks arrive on the handler, so refresh and drop run on the same thread
        // as sensor events and need no lock on the table.
        if (input != null) input.registerInputDeviceListener(this, handler);
        // Posted rather than run here so the first scan also runs on the sensor thread; devices
        // already connected before start are picked up by it.
        handler.post(() -> refreshAll());
    }

    public synchronized void stop() {
        if (thread == null) return;
        if (input != null) input.unregisterInputDeviceListener(this);
        // Captured because thread, handler and listening are reset below before the posted task
        // runs.
        var owned = thread;
        var table = listening;
        listening = new SparseArray<>();
        // Pending refresh work is dropped first so none of it runs against the new empty table.
        handler.removeCallbacksAndMessages(null);
        // Cleanup runs on the sensor thread after any callback in progress; quitSafely lets
        // messages already due finish before the looper ends.
        handler.post(() -> {
            for (int i = 0; i < table.size(); i++) table.valueAt(i).stop();
            table.clear();
            owned.quitSafely();
        });
        thread = null;
        handler = null;
    }

    /** Whether the device is a physical gamepad or joystick. */
    public static boolean isController(InputDevice device) {
        // Each check needs all bits of the gamepad or joystick source, not just the class bits
        // they share with other sources.
        if (device == null || device.isVirtual()) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static boolean isMotionNode(InputDevice device) {
        if (device == null || device.isVirtual() || !device.isExternal()) return false;
        // Nodes without a vendor id are not taken.
        if (device.getVendorId() == 0) return false;
        var sensors = device.getSensorManager();
        return sensors != null && (sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
                || sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
    }

    private void refreshAll() {
        for (int id : InputDevice.getDeviceIds()) refresh(id);
    }

    private void refresh(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        // A null device, as when an id vanished between getDeviceIds and getDevice, fails both
        // checks and is dropped.
        if (!isController(device) && !isMotionNode(device)) {
            drop(deviceId);
            return;
        }
        SensorManager sensors = device.getSensorManager();
        Sensor gyro = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        Sensor accel = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        Listening slot = listening.get(deviceId);
        // The same sensor objects mean nothing changed, so there is no rebind and no second
        // sink.device call.
        if (slot != null && slot.gyroscope == gyro && slot.accelerometer == accel) return;
        // An existing slot is unregistered and reused under the same id, so the sink gets no
        // removed call between the two bindings.
        if (slot != null) slot.stop();
        else listening.put(deviceId, slot = new Listening(deviceId, sink));
        slot.manager = sensors;
        slot.gyroscope = gyro;
        slot.accelerometer = accel;
        // Both sensors share one listener; onSensorChanged tells them apart by the event's sensor
        // type, and events arrive on the handler thread.
        if (accel != null)
            sensors.registerListener(slot, accel, SensorManager.SENSOR_DELAY_FASTEST, handler);
        if (gyro != null)
            sensors.registerListener(slot, gyro, SensorManager.SENSOR_DELAY_FASTEST, handler);
        sink.device(device, gyro, accel);
    }

    /**
     * Ids without a slot are ignored, so sink.removed only fires for devices the sink was told
     * about.
     */
    private void drop(int deviceId) {
        Listening slot = listening.get(deviceId);
        if (slot == null) return;
        slot.stop();
        listening.remove(deviceId);
        sink.removed(deviceId);
    }

    @Override public void onInputDeviceAdded(int id) { refresh(id); }
    @Override public void onInputDeviceChanged(int id) { refresh(id); }
    @Override public void onInputDeviceRemoved(int id) { drop(id); }

    /**
     * Keeps the device's own SensorManager so stop unregisters from the same manager the sensors
     * were registered with.
     */
    public static final class Listening implements SensorEventListener {
        final int deviceId;
        final Sink sink;
        SensorManager manager;
        Sensor gyroscope, accelerometer;

        public Listening(int deviceId, Sink sink) {
            this.deviceId = deviceId;
            this.sink = sink;
        }

        @Override public void onSensorChanged(SensorEvent event) {
            // Events with fewer than three values are skipped; only the first three are forwarded.
            if (event.values.length < 3) return;
            sink.sample(deviceId, event.sensor.getType(), event.timestamp,
                    event.values[0], event.values[1], event.values[2]);
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void stop() {
            // Unregisters from every sensor of this listener at once; before the first binding
            // manager is null and nothing happens.
            if (manager != null) manager.unregisterListener(this);
        }
    }
}
