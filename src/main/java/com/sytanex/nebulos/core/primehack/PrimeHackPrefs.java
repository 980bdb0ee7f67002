/*
 * Reads and writes the gyro settings in a private SharedPreferences file named nebulos_primehack,
 * reopened by name on each call. When a key is unset the getters fall back to aim on, scale 1 and
 * no inversion.
 */
package com.sytanex.nebulos.core.primehack;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Nebulos-specific PrimeHack prefs: the gyro aim toggle and the gyro scale and
 * inversion used by [PrimeHackGyro].
 */
public final class PrimeHackPrefs {
    public static final PrimeHackPrefs INSTANCE = new PrimeHackPrefs();

    private PrimeHackPrefs() {}

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("nebulos_primehack", Context.MODE_PRIVATE);
    }

    public final boolean gyroAim(Context context) {
        return prefs(context).getBoolean("gyro_aim", true);
    }

    public final void setGyroAim(Context context, boolean value) {
        // apply() updates the in-memory prefs at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(context).edit().putBoolean("gyro_aim", value).apply();
    }

    /** Gyro sensitivity multiplier, default 1. */
    public final float gyroScale(Context context) {
        return prefs(context).getFloat("gyro_scale", 1.0f);
    }

    /** Invert the gyro's X axis. */
    public final boolean invertGyroX(Context context) {
        return prefs(context).getBoolean("gyro_invert_x", false);
    }

    /** Invert the gyro's Y axis. */
    public final boolean invertGyroY(Context context) {
        return prefs(context).getBoolean("gyro_invert_y", false);
    }
}
