// Stand-in for the Android device that hosts the app (Robolectric plays it here): starts two display stand-ins
// and the status stand-in on loopback, then does what a user and the system would do and prints what shows.
// Run it with the README's start command; the normal test run leaves it out.
package stubs

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dalsalia.MainActivity
import com.dalsalia.MonitorService
import com.dalsalia.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        val tv1 = DisplayStandIn(input = "extInput:hdmi?port=2")
        val tv2 = DisplayStandIn(power = "standby")
        val status = StatusServerStandIn()
        System.setProperty("dalsalia.statusUrl", status.url)

        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.etIp1).setText(tv1.address)
        screen.findViewById<EditText>(R.id.etIp2).setText(tv2.address)
        screen.findViewById<EditText>(R.id.etPsk).setText("1234")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        screen.findViewById<Button>(R.id.btnToggle).performClick()

        val service = Robolectric.buildService(MonitorService::class.java, shadowOf(screen).nextStartedService)
            .create().startCommand(0, 1)
        val manager = shadowOf(screen.getSystemService(NotificationManager::class.java))
        // MonitorService stores lastUpdate before it posts this title, so the poll is complete once it shows.
        while (manager.getNotification(MonitorService.NOTIF_ID)?.extras?.getString(Notification.EXTRA_TITLE)?.startsWith("Last") != true) {
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        println("== Screen")
        listOf(R.id.tvIpLabel1 to R.id.tvStatus1, R.id.tvIpLabel2 to R.id.tvStatus2, R.id.tvIpLabel3 to R.id.tvStatus3)
            .forEach { (label, state) -> println("${screen.findViewById<TextView>(label).text}: ${screen.findViewById<TextView>(state).text}") }
        println(screen.findViewById<TextView>(R.id.tvLastUpdate).text)
        println(screen.findViewById<Button>(R.id.btnToggle).text)
        val n = manager.getNotification(MonitorService.NOTIF_ID)
        println("== Notification\n${n.extras.getString(Notification.EXTRA_TITLE)}\n${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        println("== Status server received")
        status.received.forEach { (path, body) -> println("$path $body") }

        service.destroy()
        listOf(tv1, tv2, status).forEach { it.close() }
    }
}
