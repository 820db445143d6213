// Stand-in for the status server (https://status.example, outside and unreachable here): accepts
// POST /heartbeat and POST /displaystatus on loopback and keeps each JSON body, with its path, for reading back.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StatusServerStandIn : AutoCloseable {

    /** Each POST received: its path and its JSON body. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.use {
                val path = ex.requestURI.path
                if (ex.requestMethod != "POST" || path !in setOf("/heartbeat", "/displaystatus")) {
                    return@use ex.sendResponseHeaders(404, -1)
                }
                received += path to JSONObject(ex.requestBody.bufferedReader().readText())
                ex.sendResponseHeaders(200, -1)
            }
        }
        start()
    }

    /** The base URL for MonitorService's `dalsalia.statusUrl` setting. */
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun bodies(path: String) = received.filter { it.first == path }.map { it.second }

    override fun close() = server.stop(0)
}
