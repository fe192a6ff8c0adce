package com.renbera.helpers.SharedPreferences

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class SharedPrefsHelper(private val context: Context) {

    private val appPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    var sharedPrefs: SharedPreferences = appPrefs

    fun with(name: String, mode: Int): SharedPrefsHelper {
        sharedPrefs = context.getSharedPreferences(name, mode)
        return this
    }

    /** Made on the first call and kept, so every call returns the same identifier. */
    fun getDeviceIdentifier(): String = appPrefs.getString("device_identifier", null)
        ?: UUID.randomUUID().toString().also { appPrefs.edit().putString("device_identifier", it).apply() }
}
