/*
 * Runs MainActivity under Robolectric with the real ConfigFile and checks what the user sees. The
 * tests cover the stored config after a save, the toasts for a missing IP and for a failed write,
 * the toggle changing only enabled, the hidden switch preference, and the statuses read from the
 * preferences MonitorService writes. Each test starts and ends with ConfigFile's folder deleted,
 * so no config carries over between tests.
 */
package com.dalsalia

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Runs both before and after each test.
     */
    @Before
    @After
    fun noConfig() {
        // The whole folder is removed, because the failure tests put a plain file where that
        // folder belongs.
        ConfigFile.file.parentFile!!.deleteRecursively()
    }

    /**
     * setup runs create, start and resume, so onCreate has started the service and the refresh is
     * posted.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun saveWritesTheFieldsAndTheScreenShowsThemAgain() {
        val screen = open()
        // onCreate starts MonitorService even before any settings exist.
        assertEquals(MonitorService::class.java.name, shadowOf(screen).nextStartedService.component!!.className)
        screen.type(R.id.etIp1, "10.0.0.5")
        screen.type(R.id.etIp3, "10.0.0.7")
        screen.type(R.id.etPsk, "secret")
        screen.findViewById<Button>(R.id.btnSave).performClick()

        assertEquals("Settings saved", toast())
        // The blank second field is stored as the placeholder, and enabled stays false as read
        // before the file existed.
        assertEquals(BraviaConfig(false, "10.0.0.5", "0.0.0.0", "10.0.0.7", "secret"), ConfigFile.read())
        val again = open()
        // The reopened screen shows the placeholder as an empty field.
        assertEquals(listOf("10.0.0.5", "", "10.0.0.7", "secret"), listOf(R.id.etIp1, R.id.etIp2, R.id.etIp3, R.id.etPsk).map { again.text(it) })
    }

    @Test
    fun saveWithoutAnIpOrWhereTheFileCannotBeWrittenSaysSo() {
        val screen = open()
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Enter at least one IP address", toast())
        // A save with every IP blank writes no file at all.
        assertFalse(ConfigFile.file.exists())

        // A plain file where the config folder belongs makes the write fail, so the save-failed
        // toast is expected.
        ConfigFile.file.parentFile!!.apply { parentFile!!.mkdirs(); writeText("not a folder") }
        screen.type(R.id.etIp1, "10.0.0.5")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Settings could not be saved", toast())
    }

    @Test
    fun toggleFlipsEnabledAndKeepsTheRestOrSaysItCouldNot() {
        // Written before the screen opens, so the label starts from enabled = false.
        ConfigFile.write(BraviaConfig(false, "10.0.0.5", psk = "secret"))
        val toggle = open().findViewById<Button>(R.id.btnToggle)
        assertEquals("Enable monitoring", toggle.text.toString())

        toggle.performClick()
        // Only enabled changed; the IP and PSK from the file are kept.
        assertEquals(BraviaConfig(true, "10.0.0.5", psk = "secret"), ConfigFile.read())
        assertEquals("Disable monitoring", toggle.text.toString())
        assertEquals("Monitoring enabled", toast())

        toggle.performClick()
        assertFalse(ConfigFile.read().enabled)
        assertEquals("Monitoring disabled", toast())

        ConfigFile.file.parentFile!!.apply { deleteRecursively(); writeText("not a folder") }
        toggle.performClick()
        assertEquals("Settings could not be saved", toast())
        // After the failed write the label still reads Enable monitoring, which is the state
        // stored by the previous click.
        assertEquals("Enable monitoring", toggle.text.toString())
    }

    @Test
    fun hiddenSwitchStoresTheChoice() {
        val screen = open()
        // performClick on the switch toggles it, which fires the change listener.
        screen.findViewById<TextView>(R.id.switchHidden).performClick()
        assertTrue(screen.getSharedPreferences("BraviaPrefs", Context.MODE_PRIVATE).getBoolean("hiddenOnBoot", false))
        assertEquals("Hidden mode on: the screen stays closed on boot", toast())
    }

    @Test
    fun stateComesFromWhatMonitorServiceStored() {
        ConfigFile.write(BraviaConfig(true, "10.0.0.5", "10.0.0.6"))
        // No lastUpdate is stored yet, so the dash shows.
        assertEquals("—", open().text(R.id.tvLastUpdate))

        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // commit writes synchronously before the next screen reads the values.
        app.getSharedPreferences("BraviaPrefs", Context.MODE_PRIVATE).edit()
            .putString("status1", "OFF").putString("status3", "Unreachable").putString("lastUpdate", "12:34:56").commit()
        val screen = open()
        assertEquals(listOf("TV 1", "TV 2", "TV 3"), listOf(R.id.tvIpLabel1, R.id.tvIpLabel2, R.id.tvIpLabel3).map { screen.text(it) })
        // Slot 2 has an IP but no stored status, so it reads Not yet checked; slot 3 has a stored
        // status but no IP, so Not configured wins.
        assertEquals(listOf("OFF", "Not yet checked", "Not configured"), listOf(R.id.tvStatus1, R.id.tvStatus2, R.id.tvStatus3).map { screen.text(it) })
        assertEquals("Last checked: 12:34:56", screen.text(R.id.tvLastUpdate))
    }
}
