// Stand-in for a networked display (a device that can't be had here): an HTTP server speaking the local-API
// calls that LocalApiController and MonitorService make, holding power, input and system info in memory and
// answering 403 to a wrong X-Auth-PSK; with ssdp = true it also answers an SSDP M-SEARCH from its host address.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import org.json.JSONArray
import org.json.JSONObject

class DisplayStandIn(
    private val host: String = "127.0.0.1",
    port: Int = 0,
    private val psk: String = "1234",
    @Volatile var power: String = "active",
    @Volatile var input: String = "extInput:hdmi?port=1",
    @Volatile var info: JSONObject = JSONObject().put("macAddr", "AA:BB:CC:DD:EE:01").put("model", "KD-55X").put("name", "BRAVIA"),
    ssdp: Boolean = false
) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        createContext("/sony/") { handle(it) }
        start()
    }
    private val ssdpSocket = if (ssdp) MulticastSocket(1900).apply {
        joinGroup(InetAddress.getByName("239.255.255.250"))
        Thread { answerSearches(this) }.apply { isDaemon = true; start() }
    } else null

    /** The address to put in a display's IP field: host and port. */
    val address get() = "$host:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        ex.use {
            if (ex.requestHeaders.getFirst("X-Auth-PSK") != psk) return ex.sendResponseHeaders(403, -1)
            val request = JSONObject(ex.requestBody.bufferedReader().readText())
            val param = request.optJSONArray("params")?.optJSONObject(0)
            val result: JSONObject? = when (ex.requestURI.path + " " + request.getString("method")) {
                "/sony/system getPowerStatus" -> JSONObject().put("status", power)
                "/sony/system setPowerStatus" -> null.also { power = if (param!!.getBoolean("status")) "active" else "standby" }
                "/sony/system getSystemInformation" -> info
                "/sony/avContent getPlayingContentInfo" -> JSONObject().put("uri", input)
                "/sony/avContent setPlayContent" -> null.also { input = param!!.getString("uri") }
                else -> return ex.sendResponseHeaders(404, -1)
            }
            val body = JSONObject().put("result", JSONArray().apply { result?.let { put(it) } })
                .put("id", request.opt("id")).toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    private fun answerSearches(socket: MulticastSocket) {
        val buf = ByteArray(4096)
        // The reply carries only a status line and an ST header, without the LOCATION, USN and
        // other headers a UPnP device puts in its search response.
        val reply = "HTTP/1.1 200 OK\r\nST: urn:schemas-sony-com:service:ScalarWebAPI:1\r\n\r\n".toByteArray()
        DatagramSocket(0, InetAddress.getByName(host)).use { out ->
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: Exception) { break }
                // Any M-SEARCH is answered whatever its search target, while a UPnP device answers
                // only a matching ST or ssdp:all.
                if (String(buf, 0, packet.length).startsWith("M-SEARCH")) {
                    out.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }
    }

    override fun close() {
        ssdpSocket?.close()
        server.stop(0)
    }
}
