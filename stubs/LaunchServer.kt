// Stand-in for the launch server, which can't be had here: an HTTP server on localhost that answers
// the launch API from the JSON data it is given and from the request (the caller's address, a fresh token).
package stubs

import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class LaunchServer(data: String, port: Int) {

    private val root = JsonParser.parseString(data).asJsonObject
    private val apps = root.getAsJsonArray("apps").map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        answer("/ip") { 200 to it.remoteAddress.address.hostAddress }
        answer("/apps") { request ->
            app("ip", query(request)["ip"])?.let { 200 to """{"appId": ${it["appId"]}}""" } ?: (404 to "No linked app")
        }
        answer("/setup") { request ->
            app("appId", request.requestHeaders.getFirst("X-A3-ClientId"))?.let { 200 to it["setup"].toString() }
                ?: (404 to "Unknown client id")
        }
        answer("/token") { request ->
            val params = query(request)
            if (app("appId", params["appId"])?.getAsJsonArray("users")?.contains(JsonPrimitive(params["endUserId"])) == true)
                200 to UUID.randomUUID().toString()
            else 401 to "Not a user of this app"
        }
        answer("/notifications") { 200 to root["notifications"].toString() }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun app(key: String, value: String?) = apps.firstOrNull { it[key]?.asString == value }

    private fun query(request: HttpExchange) = request.requestURI.rawQuery.split("&")
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(path: String, handler: (HttpExchange) -> Pair<Int, String>) = server.createContext(path) { request ->
        val (code, body) = handler(request)
        val bytes = body.toByteArray()
        request.sendResponseHeaders(code, bytes.size.toLong())
        request.responseBody.use { it.write(bytes) }
    }
}
