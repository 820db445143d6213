/*
 * Drives LocalApiController against an in-memory display, covering power, input switching and
 * system information parsing; the display is closed after each test.
 */
package com.dalsalia

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DisplayStandIn

@RunWith(RobolectricTestRunner::class)
class LocalApiControllerTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh display and
     * controller.
     */
    private val tv = DisplayStandIn(psk = "1234")
    private val controller = LocalApiController(tv.address, "1234")

    @After
    fun stop() = tv.close()

    @Test
    fun powerFollowsTheDisplayAndFailuresAreUnknown() {
        assertEquals(PowerState.ON, controller.getPowerStatus())
        controller.setPower(false)
        assertEquals(PowerState.STANDBY, controller.getPowerStatus())
        // A rejected PSK and a port with nothing listening both give UNKNOWN instead of throwing.
        assertEquals(PowerState.UNKNOWN, LocalApiController(tv.address, "wrong").getPowerStatus())
        assertEquals(PowerState.UNKNOWN, LocalApiController("127.0.0.1:1", "1234").getPowerStatus())
    }

    @Test
    fun inputIsSetByCodeAndUnmappedCodesSendNothing() {
        controller.setInput("HDMI3")
        assertEquals("HDMI3", controller.getInput())
        // Lowercase hdmi1 has no mapping, so nothing is sent and the display keeps port 3 from the
        // previous call.
        controller.setInput("hdmi1")
        assertEquals("extInput:hdmi?port=3", tv.input)
    }

    @Test
    fun systemInfoNeedsAMac() {
        assertEquals(DisplaySystemInfo("AA:BB:CC:DD:EE:01", "KD-55X", "BRAVIA"), controller.getSystemInfo())
        // An empty wired MAC falls back to the wireless one; with no model or name, the defaults
        // are compared.
        tv.info = JSONObject().put("macAddr", "").put("wirelessMacAddr", "AA:BB:CC:DD:EE:02")
        assertEquals(DisplaySystemInfo("AA:BB:CC:DD:EE:02"), controller.getSystemInfo())
        // Without any MAC the result is null, even though a model is present.
        tv.info = JSONObject().put("model", "KD-55X")
        assertNull(controller.getSystemInfo())
    }
}
