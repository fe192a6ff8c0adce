/*
 * Application subclass that, at process start, builds the shared AppSetupManager from a
 * LaunchApiService and a SharedPrefsHelper, and names the preference files and keys that hold read
 * and deleted notification ids.
 */
package com.renbera.general

import android.app.Application
import com.renbera.general.appsetup.AppSetupManager
import com.renbera.general.appsetup.api.LaunchApiService
import com.renbera.helpers.SharedPreferences.SharedPrefsHelper

class Aware3Application : Application() {

    /**
     * Set only in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var appSetupManager: AppSetupManager

    override fun onCreate() {
        super.onCreate()
        // Falls back to localhost:8765 when the property is unset; the test reads the same
        // property to choose its server port.
        val url = System.getProperty("launch.api.url", "http://localhost:8765/")
        appSetupManager = AppSetupManager(LaunchApiService(url), SharedPrefsHelper(this))
    }

    companion object {
        const val NOTIFICATION_SHARED_PREF = "notification_shared_pref"
        const val NOTIFICATION_READ_MESSAGES = "notification_read_messages"
        const val NOTIFICATION_DELETED_PREF = "notification_deleted_pref"
        const val NOTIFICATION_DELETED_MESSAGES = "notification_deleted_messages"
    }
}
