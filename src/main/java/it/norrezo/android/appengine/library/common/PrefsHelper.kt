/*
 * Reads, writes and removes single String, Long, Int and Boolean values in a named private
 * SharedPreferences file, with one overload per type. Every call looks up the preferences by name
 * again, so the methods share no state beyond the file. Writes and removals use commit(), which
 * saves before returning: the value is stored once the call ends, but the calling thread waits for
 * the disk.
 */
package it.norrezo.android.appengine.library.common

import android.content.Context

object PrefsHelper {
    /**
     * Returns defaultValue when the key is absent. A null default lets the caller tell a missing
     * key from a stored string.
     */
    fun read(context: Context, prefsName: String, key: String, defaultValue: String?): String? {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue)
    }
    fun remove(context: Context, prefsName: String, key: String) { with(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()) {
        remove(key);
        commit()
    } }
    fun write(context: Context, prefsName: String, key: String, value: String) { with(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()) {
        putString(key, value);
        commit()
    } }
    /**
     * Reading a key that was stored with a different type makes SharedPreferences throw
     * ClassCastException.
     */
    fun read(context: Context, prefsName: String, key: String, defaultValue: Long): Long = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, defaultValue)
    fun read(context: Context, prefsName: String, key: String, defaultValue: Int): Int = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue)
    fun write(context: Context, prefsName: String, key: String, value: Long)           { with(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()) {
        putLong(key, value);
        commit()
    } }
    fun read(context: Context, prefsName: String, key: String, defaultValue: Boolean): Boolean {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue)
    }
    fun write(context: Context, prefsName: String, key: String, value: Int)             { with(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()) {
        putInt(key, value);
        commit()
    } }
    fun write(context: Context, prefsName: String, key: String, value: Boolean)         { with(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()) {
        putBoolean(key, value);
        commit()
    } }
}
