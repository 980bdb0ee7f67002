/*
 * Turns gyroscope rates into four motion input channels while started. start registers this
 * listener, and each event remaps the rates to the screen rotation, scales and inverts them, and
 * splits each axis into a positive and a negative channel in NebulosInput. stop unregisters and
 * zeroes those channels.
 */
package com.sytanex.nebulos.core.primehack;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.sytanex.nebulos.core.primehack.jni.features.input.model.NebulosInput;

import kotlin.Pair;

import unnamed.AndroidUtils;

/**
 * Feeds the phone gyroscope into the motion input channels 27..30, after a
 * deadzone and with the scale and inversion from [PrimeHackPrefs].
 */
public final class PrimeHackGyro implements SensorEventListener {
    @Deprecated
    public static final float DEAD = 0.04f;
    @Deprecated
    public static final float FULL = 3.0f;
    private static final Companion Companion = new Companion();

    private boolean running = false;
    private final Activity activity;
    private final SensorManager sensorManager;
    private final Sensor gyro;
    private final float scale;
    private final float invX;
    private final float invY;

    public PrimeHackGyro(Activity activity) {
        this.activity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        PrimeHackPrefs prefs = PrimeHackPrefs.INSTANCE;
        // Scale and inversion are read once here, so pref changes take effect only in a new
        // instance.
        scale = prefs.gyroScale(activity);
        invX = prefs.invertGyroX(activity) ? -1f : 1f;
        invY = prefs.invertGyroY(activity) ? -1f : 1f;
    }

    /** True if the phone has a gyroscope. */
    public final boolean getAvailable() {
        return gyro != null;
    }

    /** Start listening; idempotent; a no-op without a gyro. */
    public final void start() {
        if (!running) {
            Sensor gyro = this.gyro;
            if (gyro != null) {
                // running takes the registration result, so a failed registration leaves it false
                // and a later start() tries again.
                running = sensorManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /** Stop listening and zero the motion channels; idempotent. */
    public final void stop() {
        // Guarded by running, so channels are zeroed only after a successful start.
        if (running) {
            sensorManager.unregisterListener(this);
            running = false;
            // Release channels 27..30 so no motion input stays held.
            for (int i = 27; i < 31; i++) {
                NebulosInput.set(i, 0.0);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Remap device axes to the screen for the current display rotation.
        float x = event.values[0];
        float y = event.values[1];
        Pair<Float, Float> screen;
        switch (AndroidUtils.getDisplayRotation(activity)) {
            case Surface.ROTATION_90:
                screen = new Pair<>(-y, x);
                break;
            case Surface.ROTATION_180:
                screen = new Pair<>(-x, -y);
                break;
            case Surface.ROTATION_270:
                screen = new Pair<>(y, -x);
                break;
            default:
                screen = new Pair<>(x, y);
                break;
        }
        // Scale is applied before the deadzone, so with scale 2 a raw rate of 0.02 already reaches
        // DEAD. The first screen axis feeds 27/28 and the second feeds 29/30.
        float rateY = screen.getFirst() * invY * scale;
        float rateX = screen.getSecond() * invX * scale;
        // One deadzone -> 0..1 per +/- channel.
        NebulosInput.set(27, norm(rateY));
        // The negated rate drives the paired channel. norm returns 0 for input at or below DEAD,
        // so at most one channel of each pair is non-zero.
        NebulosInput.set(28, norm(-rateY));
        NebulosInput.set(29, norm(rateX));
        NebulosInput.set(30, norm(-rateX));
    }

    private double norm(float v) {
        float m = v - DEAD;
        if (m <= 0f) {
            return 0.0;
        }
        // Linear from DEAD to FULL, capped at 1: v = 1.52 gives (1.52 - 0.04) / 2.96 = 0.5, and v
        // at or above 3.0 gives 1.
        float n = m / (FULL - DEAD);
        return n > 1f ? 1f : n;
    }

    public static final class Companion {
        private Companion() {}
    }
}
