/*
 * Client for the launch server's GET endpoints. Each call builds a path with URL-encoded query
 * values and goes through get, which runs on the IO dispatcher and returns the body of a 200
 * answer or throws an IOException. resource parses that body into a SUCCESS, or turns an
 * IOException into an ERROR carrying the server's text. getIpAddress and getAppSetup call get
 * directly, so their failures reach the caller as exceptions.
 */
package com.renbera.general.appsetup.api

import com.google.gson.Gson
import com.renbera.general.api.Resource
import com.renbera.general.appsetup.models.AppSetup
import com.renbera.modules.appsearch.AppObject
import com.renbera.modules.notifications.api.model.Notification
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Optional
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The launch server's API over HTTP, relative to [baseUrl]. */
class LaunchApiService(private val baseUrl: String) {

    private val gson = Gson()

    suspend fun getIpAddress(): String? = get("ip")

    suspend fun getLinkedApp(ip: String): Resource<AppObject> =
        resource("apps?ip=${encode(ip)}") { gson.fromJson(it, AppObject::class.java) }

    /** Throws when the request fails. */
    suspend fun getAppSetup(headerParams: Map<String, String>): Optional<AppSetup> =
        Optional.of(gson.fromJson(get("setup", headerParams), AppSetup::class.java))

    suspend fun getAuthToken(endUserId: String, appId: String, deviceId: String): Resource<String> =
        resource("token?endUserId=${encode(endUserId)}&appId=${encode(appId)}&deviceId=${encode(deviceId)}") { it }

    suspend fun getNotifications(): Resource<List<Notification>>? =
        resource("notifications") { gson.fromJson(it, Array<Notification>::class.java).toList() }

    /**
     * Only IOException becomes an ERROR; an exception thrown by parse, such as a Gson syntax
     * error, goes on to the caller.
     */
    private suspend fun <T> resource(path: String, parse: (String) -> T): Resource<T> =
        try {
            Resource.success(parse(get(path)))
        } catch (e: IOException) {
            Resource.error(e.localizedMessage, null)
        }

    /** The body of a 200 answer; any other answer throws, with the server's text as its message. */
    private suspend fun get(path: String, headers: Map<String, String> = emptyMap()) = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        headers.forEach(connection::setRequestProperty)
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            // With no error stream the exception message is null.
            throw IOException(connection.errorStream?.bufferedReader()?.use { it.readText() })
        }
        connection.inputStream.bufferedReader().use { it.readText() }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
