package com.dalsalia

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DisplayStandIn

/** Runs in the test JVM's own network namespace, whose veth ends hold 10.9.0.1, 10.9.0.2 and 10.9.0.3 (src/test/netns). */
@RunWith(RobolectricTestRunner::class)
class SsdpDiscoveryTest {

    private val site = SiteConfig(psk = "1234")
    private val mac = mapOf("10.9.0.1" to "AA:BB:CC:DD:EE:01", "10.9.0.2" to "AA:BB:CC:DD:EE:02")

    private fun displays(ssdp: Boolean) = mac.map { (ip, m) ->
        DisplayStandIn(ip, 80, "1234", info = org.json.JSONObject().put("macAddr", m), ssdp = ssdp)
    }

    @Test
    fun ssdpFindsEachResponderUpToMaxCount() {
        val tvs = displays(ssdp = true)
        try {
            val found = SsdpDiscovery.discover(site, 5)
            assertEquals(mac.keys, found.map { it.ip }.toSet())
            found.forEach { assertEquals(DisplayConfig(it.ip, mac[it.ip]!!, 1, "Sony", "LocalAPI"), it) }
            assertEquals(1, SsdpDiscovery.discover(site, 1).size)
        } finally {
            tvs.forEach { it.close() }
        }
    }

    @Test
    fun withoutSsdpTheSubnetScanFindsTheOtherAddress() {
        val tvs = displays(ssdp = false)
        try {
            // The scan skips the machine's own first address, so only the display on the other one counts.
            val found = SsdpDiscovery.discover(site, 5).single()
            assertTrue(found.ip in mac.keys)
            assertEquals(DisplayConfig(found.ip, mac[found.ip]!!, 1, "Sony", "LocalAPI"), found)
        } finally {
            tvs.forEach { it.close() }
        }
    }

    @Test
    fun theSubnetScanEndsAtItsDeadlineWhileADisplayIsStillAnswering() {
        // Displays that send their answer over 16 s, never pausing for the 5 s read timeout, outlast the scan's 8 s.
        // Two of them are scanned: the first one's join takes the whole 8 s, so the second one's wait starts late.
        val slow = (mac.keys + "10.9.0.3").map { ip ->
            HttpServer.create(InetSocketAddress(ip, 80), 0).apply {
                createContext("/sony/") { ex ->
                    ex.sendResponseHeaders(200, 0)
                    repeat(4) { Thread.sleep(4000); ex.responseBody.apply { write(' '.code); flush() } }
                    ex.close()
                }
                start()
            }
        }
        try {
            val started = System.currentTimeMillis()
            SsdpDiscovery.discover(site, 5)
            // About 5 s of SSDP listening, then the 8 s scan; without a limit it lasts until the second display is done.
            val took = System.currentTimeMillis() - started
            assertTrue("$took ms", took < 17000)
        } finally {
            slow.forEach { it.stop(0) }
        }
    }
}
