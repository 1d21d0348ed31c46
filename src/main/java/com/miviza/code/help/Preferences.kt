package com.miviza.code.help

import android.content.Context
import android.content.SharedPreferences

import androidx.fragment.app.FragmentActivity

/**
 * The app's saved settings, over one SharedPreferences file. initPreferences must run first
 * (Auberge.onCreate); until then prefs is null.
 */
class Preferences private constructor(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveValue(key: String, value: String?) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun saveValue(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * A null value removes the key, so getInt gives its default again.
     */
    fun saveValue(key: String, value: Int?) {
        if (value == null) clearValue(key) else sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getString(key: String, defaultValue: String?): String? =
        sharedPreferences.getString(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = sharedPreferences.getInt(key, defaultValue)

    fun clearValue(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    /**
     * Removes a saved list, reached through the activity's context.
     */
    fun clearArrayListKey(key: String, activity: FragmentActivity) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(key).apply()
    }

    companion object {
        private const val PREFS_NAME = "auberge_prefs"

        @JvmField
        var prefs: Preferences? = null

        fun initPreferences(context: Context) {
            prefs = Preferences(context.applicationContext)
        }

        // Callers use both prefs and getPrefs().
        fun getPrefs(): Preferences? = prefs
    }
}
