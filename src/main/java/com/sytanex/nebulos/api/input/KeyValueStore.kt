package com.sytanex.nebulos.api.input

/** A small string store the input settings live in (see [PrefsKeyValueStore]). */
interface KeyValueStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
