/*
 * Runs MonitorService under Robolectric against in-process display and status servers and checks
 * one poll cycle. The checks cover display switching and statuses, the preference keys the screen
 * reads, the notification text and the JSON posted to the status server. Before each test a system
 * property points the service at the local status server. Each test waits by polling the
 * notification title, because results arrive asynchronously. The last test sends BOOT_COMPLETED to
 * check BootReceiver.
 */
package com.dalsalia

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.DisplayStandIn
import stubs.StatusServerStandIn

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {

    /**
     * Getters, so each use fetches the current application and its preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("BraviaPrefs", Context.MODE_PRIVATE)
    private val status = StatusServerStandIn()
    private val displays = mutableListOf<DisplayStandIn>()
    /**
     * Kept so that stop can destroy the service after each test.
     */
    private var service: ServiceController<MonitorService>? = null

    @Before
    fun pointAtStandIn() {
        System.setProperty("dalsalia.statusUrl", status.url)
    }

    @After
    fun stop() {
        // The service is destroyed before the servers it talks to are closed.
        service?.destroy()
        displays.forEach { it.close() }
        status.close()
    }

    private fun display(power: String = "active", input: String = "extInput:hdmi?port=1") =
        DisplayStandIn(power = power, input = input).also { displays += it }

    /** Starts the service and returns the notification once its title starts with [title]. */
    private fun runUntilNotification(title: String): Notification {
        service = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Gives up after 30 seconds; the title is matched by prefix because a time follows it.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            val n = manager.getNotification(MonitorService.NOTIF_ID)
            if (n?.extras?.getString(Notification.EXTRA_TITLE)?.startsWith(title) == true) return n
            Thread.sleep(50)
        }
        throw AssertionError("no notification titled $title")
    }

    @Test
    fun onePollSwitchesReportsAndShows() {
        val hdmi2 = display(input = "extInput:hdmi?port=2")
        val standby = display(power = "standby")
        // The third slot points at port 1, where nothing listens, so it should read Unreachable.
        ConfigFile.write(BraviaConfig(true, hdmi2.address, standby.address, "127.0.0.1:1", "1234"))

        val n = runUntilNotification("Last checked: ")

        // The display on HDMI 2 is switched to HDMI 1; this shows both in the status text and in
        // the display's own input.
        assertEquals("ON · Switched → HDMI 1", prefs.getString("status1", null))
        assertEquals("extInput:hdmi?port=1", hdmi2.input)
        // A display in standby reads OFF and is not switched.
        assertEquals("OFF", prefs.getString("status2", null))
        assertEquals("Unreachable", prefs.getString("status3", null))
        assertTrue(prefs.getString("lastUpdate", null)!!.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals("TV1: ON · Switched → HDMI 1\nTV2: OFF\nTV3: Unreachable",
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A poll sends exactly one heartbeat, whose siteId is the device model.
        assertEquals(Build.MODEL, status.bodies("/heartbeat").single().getString("siteId"))
        // Each display report carries its slot number, its status and its input: NA for the
        // display that was switched, and OFF for the displays that are off or unreachable.
        assertEquals(listOf("1 ON NA", "2 OFF OFF", "3 Unreachable OFF"),
            status.bodies("/displaystatus").map { "${it.getInt("displayId")} ${it.getString("displayStatus")} ${it.getString("input")}" })
    }

    @Test
    fun disabledSendsNothing() {
        ConfigFile.write(BraviaConfig(false, display().address, psk = "1234"))
        runUntilNotification("Monitoring disabled")
        // With monitoring disabled, nothing is posted and no lastUpdate is stored.
        assertTrue(status.received.isEmpty())
        assertNull(prefs.getString("lastUpdate", null))
    }

    @Test
    fun wrongPskIsUnreachable() {
        ConfigFile.write(BraviaConfig(true, display().address, psk = "wrong"))
        runUntilNotification("Last checked: ")
        // A display that rejects the PSK is reported the same as one that cannot be reached.
        assertEquals("Unreachable", prefs.getString("status1", null))
    }

    @Test
    fun bootStartsMonitoringAndTheScreenUnlessHidden() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idling the main looper lets the receiver run before the started service and activity are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // With no hidden flag stored, the boot also opens the screen.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        prefs.edit().putBoolean("hiddenOnBoot", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // With hidden mode on, the service still starts but no activity does.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
