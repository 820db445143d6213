/*
 * Checks DisplayControllerFactory against a local display server: LocalAPI builds a
 * LocalApiController that reads power with the site PSK, every other control type throws
 * UnsupportedOperationException, and discovery gives SsdpDiscovery for LocalAPI and otherwise an
 * Rs232Discovery that finds nothing.
 */
package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DisplayStandIn

@RunWith(RobolectricTestRunner::class)
class DisplayControllerFactoryTest {

    @Test
    fun localApiReachesTheDisplayWithTheSitePsk() {
        DisplayStandIn(psk = "site-key").use { tv ->
            val controller = DisplayControllerFactory.createController(DisplayConfig(ip = tv.address), SiteConfig(psk = "site-key"))
            assertTrue(controller is LocalApiController)
            assertEquals(PowerState.ON, controller.getPowerStatus())
        }
    }

    @Test
    fun otherTypesThrowAndTheDisplaysOwnTypeWins() {
        // Matching is case-sensitive, so lowercase localapi is rejected like the unsupported
        // types.
        for (type in listOf("TCP", "RS232", "CloudAPI", "localapi")) {
            try {
                DisplayControllerFactory.createController(DisplayConfig(), SiteConfig(defaultControlType = type))
                fail(type)
            } catch (_: UnsupportedOperationException) {
            }
        }
        // The display's own control type wins over the site default, here RS232.
        val site = SiteConfig(defaultControlType = "RS232")
        assertTrue(DisplayControllerFactory.createController(DisplayConfig(controlType = "LocalAPI"), site) is LocalApiController)
    }

    @Test
    fun discoveryByType() {
        assertSame(SsdpDiscovery, DisplayControllerFactory.createDiscovery("LocalAPI"))
        // Every type other than LocalAPI, including an unknown one, gets Rs232Discovery, which
        // reports no discovery support and returns an empty list.
        for (type in listOf("TCP", "RS232", "CloudAPI", "other")) {
            val discovery = DisplayControllerFactory.createDiscovery(type)
            assertSame(Rs232Discovery, discovery)
            assertFalse(discovery.supportsDiscovery)
            assertTrue(discovery.discover(SiteConfig(), 3).isEmpty())
        }
    }
}
