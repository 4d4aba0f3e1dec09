// Stand-in for the SeldeZa API server and its sign-in service, which can't be had: a JDK HttpServer
// on 127.0.0.1 holding its state in memory, loaded from seed.json beside this file. It serves only
// the endpoints the app calls, with their real logic; tests and the run start it in-process.
package com.seldeza.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

class StubServer(private val seedFile: File = File("stubs/server/seed.json")) {
    /** The whole server state: the seed's collections, changed by the requests. */
    var state = JSONObject(seedFile.readText())
        private set
    private val sessions = HashMap<String, Long>()
    private val routes = ArrayList<Route>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    class Request(val method: String, val path: String, val params: List<String>, val body: JSONObject, val adultId: Long?) {
        fun param(i: Int) = params[i]
        fun long(i: Int) = params[i].toLong()
    }

    private class Route(val method: String, val pattern: Regex, val signedIn: Boolean, val handler: (Request) -> Any)

    /** Thrown by a handler: becomes `{"error": {"code", "message"}}` with the HTTP status. */
    class Failure(val code: String, message: String, val status: Int = 400) : Exception(message)

    init {
        authRoutes()
        accountRoutes()
        qrRoutes()
        activityRoutes()
        insightsRoutes()
        notificationRoutes()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Puts the state back to the seed and ends every session. */
    fun reset() = synchronized(this) {
        state = JSONObject(seedFile.readText())
        synchronized(sessions) { sessions.clear() }
    }

    /** Adds an endpoint; `{}` in the path matches one segment, handed to the handler as a parameter. */
    fun route(method: String, path: String, signedIn: Boolean = true, handler: (Request) -> Any) {
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), signedIn, handler)
    }

    /** Starts a session for an adult and returns its token. */
    fun newSession(adultId: Long): String = UUID.randomUUID().toString().also { synchronized(sessions) { sessions[it] = adultId } }

    fun array(name: String): JSONArray = state.optJSONArray(name) ?: JSONArray().also { state.put(name, it) }

    fun objects(name: String): List<JSONObject> = array(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun find(name: String, key: String, value: Any): JSONObject? = objects(name).firstOrNull { it.opt(key)?.toString() == value.toString() }

    fun remove(name: String, predicate: (JSONObject) -> Boolean) {
        val a = array(name)
        for (i in a.length() - 1 downTo 0) if (predicate(a.getJSONObject(i))) a.remove(i)
    }

    /** The link between an adult and a child, or null when the child is not linked to that adult. */
    fun link(adultId: Long?, kidId: Long): JSONObject? = objects("links").firstOrNull { it.getLong("adultId") == adultId && it.getLong("kidId") == kidId }

    fun nextId(name: String): Long = (objects(name).maxOfOrNull { it.optLong("id") } ?: 0L) + 1

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = synchronized(this) {
            try {
                val path = exchange.requestURI.path
                val method = exchange.requestMethod
                val route = routes.firstOrNull { it.method == method && it.pattern.matches(path) }
                    ?: throw Failure("ERUKN", "No such endpoint: $method $path", 404)
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val adultId = token?.let { synchronized(sessions) { sessions[it] } }
                if (route.signedIn && adultId == null) throw Failure("ER001", "Please sign in again.", 401)
                val text = exchange.requestBody.bufferedReader().readText()
                val body = if (text.isBlank()) JSONObject() else JSONObject(text)
                val params = route.pattern.matchEntire(path)!!.groupValues.drop(1)
                val result = route.handler(Request(method, path, params, body, adultId))
                200 to (result as? JSONObject ?: JSONObject().put("data", result))
            } catch (e: Failure) {
                e.status to JSONObject().put("error", JSONObject().put("code", e.code).put("message", e.message))
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
