package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DisplayStandIn

/** Runs in the test JVM's own network namespace, whose veth ends hold 10.9.0.1 and 10.9.0.2 (src/test/netns). */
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
}
