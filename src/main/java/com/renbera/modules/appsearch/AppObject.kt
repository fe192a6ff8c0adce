/*
 * Holds an app identifier that Gson parses from the apps answer.
 */
package com.renbera.modules.appsearch

class AppObject(private val appId: String?) {
    fun getAppId() = appId
}
