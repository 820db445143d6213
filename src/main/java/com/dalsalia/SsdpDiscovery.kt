package com.dalsalia

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * SSDP discovery for Sony displays.
 * Discovers displays via SSDP M-SEARCH multicast, then queries each
 * responder for its system info; falls back to an HTTP subnet scan.
 */
object SsdpDiscovery : DisplayDiscovery {

    private const val SSDP_ADDR = "239.255.255.250"
    private const val SSDP_PORT = 1900
    private const val LISTEN_MS = 5000

    override val supportsDiscovery = true

    private val MSEARCH = (
        "M-SEARCH * HTTP/1.1\r\n" +
        "HOST: $SSDP_ADDR:$SSDP_PORT\r\n" +
        "MAN: \"ssdp:discover\"\r\n" +
        "MX: 3\r\n" +
        "ST: urn:schemas-sony-com:service:ScalarWebAPI:1\r\n" +
        "\r\n"
    ).toByteArray()

    override fun discover(config: SiteConfig, maxCount: Int): List<DisplayConfig> =
        discover(config, maxCount, null)

    override fun discover(config: SiteConfig, maxCount: Int, context: Context?): List<DisplayConfig> {
        val ips = mutableSetOf<String>()

        // Acquire multicast lock so SSDP multicast responses are received
        val multicastLock = context?.applicationContext
            ?.getSystemService(Context.WIFI_SERVICE)
            ?.let { it as? WifiManager }
            ?.createMulticastLock("BraviaDiscovery")
            ?.also { it.setReferenceCounted(false) }

        // Without a context there is no lock. The finally block releases the lock even if socket
        // setup throws.
        multicastLock?.acquire()
        try {
        try {
            val socket = DatagramSocket(0)
            try {
            // A receive that waits this long throws. The loop below catches that and stops, so one
            // quiet period ends listening.
            socket.soTimeout = LISTEN_MS
            socket.broadcast = true
            socket.reuseAddress = true

            val addr = InetAddress.getByName(SSDP_ADDR)
            // Send the M-SEARCH twice
            repeat(2) {
                // The search is sent twice because UDP can drop a datagram.
                socket.send(DatagramPacket(MSEARCH, MSEARCH.size, addr, SSDP_PORT))
                Thread.sleep(100)
            }

            // One buffer is reused for every reply, since only the sender address is read.
            val buf = ByteArray(4096)
            val deadline = System.currentTimeMillis() + LISTEN_MS

            while (System.currentTimeMillis() < deadline) {
                try {
                    val resp = DatagramPacket(buf, buf.size)
                    socket.receive(resp)
                    val ip = resp.address.hostAddress ?: continue
                    // A set keeps one entry per host that answers both searches.
                    ips.add(ip)
                } catch (e: Exception) {
                    break
                }
            }
            } finally {
                socket.close()
            }
        } catch (e: Exception) {
            // SSDP send/receive failed — continue with whatever was collected
        }

        } finally {
            multicastLock?.release()
        }

        // For each discovered IP, build a DisplayConfig using
        // LocalApiController for systemInfo.
        val displays = mutableListOf<DisplayConfig>()
        for (ip in ips) {
            // Only hosts that return system info count toward maxCount.
            if (displays.size >= maxCount) break
            val ctrl = LocalApiController(ip, config.psk)
            val info = ctrl.getSystemInfo() ?: continue
            displays.add(DisplayConfig(
                ip,
                info.mac,
                1,
                "Sony",
                "LocalAPI"
            ))
        }

        // Fallback: HTTP subnet scan
        if (displays.isEmpty()) {
            displays.addAll(httpSubnetScan(config, maxCount))
        }

        return displays
    }

    // ── HTTP subnet scan fallback ─────────────────────────────────────────────

    /**
     * Scans all hosts on the same /24 subnet by querying system info on each.
     * Runs in parallel with a timeout.
     */
    private fun httpSubnetScan(config: SiteConfig, maxCount: Int): List<DisplayConfig> {
        val localIp = getLocalIp() ?: return emptyList()
        val subnet  = localIp.substringBeforeLast(".")
        val results = mutableListOf<DisplayConfig>()
        val lock    = Object()

        // Create 254 daemon threads
        val threads = (1..254).map { i ->
            val candidateIp = "$subnet.$i"
            Thread {
                // This early check only saves work. The check under the lock below is what
                // enforces maxCount when threads race.
                if (synchronized(lock) { results.size >= maxCount }) return@Thread
                if (candidateIp == localIp) return@Thread
                val ctrl = LocalApiController(candidateIp, config.psk)
                val info = ctrl.getSystemInfo() ?: return@Thread
                synchronized(lock) {
                    if (results.size < maxCount) {
                        results.add(DisplayConfig(
                            candidateIp,
                            info.mac,
                            1,
                            "Sony",
                            "LocalAPI"
                        ))
                    }
                }
            }.apply { isDaemon = true; start() }
        }

        // Wait up to 8 seconds for all to finish
        val deadline = System.currentTimeMillis() + 8000
        // All joins share one deadline, so the total wait is about 8 seconds rather than 8 seconds
        // per thread.
        threads.forEach { t ->
            val remaining = deadline - System.currentTimeMillis()
            // join(0) would wait with no limit, so a thread still running at the deadline is left.
            if (remaining > 0) t.join(remaining)
        }

        // A copy, since a thread left at the deadline may still add to results.
        return synchronized(lock) { results.toList() }
    }

    private fun getLocalIp(): String? {
        try {
            // This returns the first non-loopback IPv4 address in interface enumeration order.
            for (iface in NetworkInterface.getNetworkInterfaces() ?: return null) {
                for (addr in iface.inetAddresses) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: Exception) { /* ignore */ }
        return null
    }
}
