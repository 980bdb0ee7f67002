/*
 * Stores input settings as strings in a private SharedPreferences file named nebulos_input,
 * reached through the application context; the second constructor accepts any preferences
 * instance. Absent keys read as null, and each put or remove is its own apply() edit, visible in
 * memory at once and written to disk later.
 */
package com.sytanex.nebulos.api.input;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A [KeyValueStore] backed by a SharedPreferences file the input subsystem owns
 * on its own, no DataStore, no proto, no coroutine scope.
 */
public final class PrefsKeyValueStore implements KeyValueStore {

    private final SharedPreferences prefs;

    public PrefsKeyValueStore(Context context) { this(context.getApplicationContext().getSharedPreferences("nebulos_input", Context.MODE_PRIVATE)); }

    public PrefsKeyValueStore(SharedPreferences prefs) { this.prefs = prefs; }

    @Override
    public String get(String key) { return prefs.getString(key, null); }

    @Override
    public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    @Override
    public void remove(String key) { prefs.edit().remove(key).apply(); }
}
