/*
 * A foreground service that polls up to three TVs and keeps each one on HDMI input 1. A single
 * background thread repeatedly reads ConfigFile, sends a heartbeat to the status server and checks
 * each configured TV over HTTP JSON-RPC, switching its input when needed. It then stores each TV's
 * label and the check time in the "BraviaPrefs" SharedPreferences, reports each checked TV to the
 * server and rewrites the ongoing notification. onCreate registers the channel before
 * onStartCommand posts the notification, and onDestroy clears the running flag and interrupts the
 * thread.
 */
package com.dalsalia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MonitorService : Service() {

    companion object {
        const val CHANNEL_ID = "bravia_monitor"
        const val NOTIF_ID = 1
        /** The status server's base URL; the JVM system property `dalsalia.statusUrl` points it elsewhere. */
        private val STATUS_URL get() = System.getProperty("dalsalia.statusUrl", "https://status.example")
        /**
         * A getter rather than a stored value, so the system property is read again on every post.
         */
        private val HEARTBEAT_URL get() = "$STATUS_URL/heartbeat"
        private val DISPLAYSTATUS_URL get() = "$STATUS_URL/displaystatus"
    }

    /**
     * The first non-blank Settings.Global "device_name", or Build.MODEL if there is none; it is
     * resolved once, on first use from the poll thread.
     */
    private val siteId: String by lazy {
        Settings.Global.getString(contentResolver, "device_name")?.takeIf { it.isNotBlank() }
            ?: Build.MODEL
    }

    private var thread: Thread? = null
    /**
     * Set by startLoop and cleared by onDestroy; the poll loop checks it before each cycle.
     */
    private var running = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posts a placeholder on every start command; with no lines, the body reads "Monitoring
        // active".
        startForeground(NOTIF_ID, buildNotification("Bravia Monitor starting…", emptyList()))
        startLoop()
        // START_STICKY lets the system recreate the service after it is killed; the intent, which
        // may then be null, is never read.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        thread?.interrupt()
        super.onDestroy()
    }

    private fun startLoop() {
        // Later start commands return here, so only one poll thread exists at a time.
        if (running) return
        running = true
        thread = Thread {
            // The thread sleeps ten seconds after each poll, so a cycle lasts the poll time plus
            // ten seconds; an interrupt during the sleep ends the loop.
            while (running && !Thread.currentThread().isInterrupted) {
                pollAll()
                try {
                    Thread.sleep(10_000)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.apply { isDaemon = true; start() }
    }

    private fun pollAll() {
        val cfg = ConfigFile.read()
        // While disabled, no heartbeat is sent and no prefs are written, but the loop keeps
        // running, so re-enabling takes effect on the next cycle.
        if (!cfg.enabled) {
            updateNotification(buildNotification("Monitoring disabled", emptyList()))
            return
        }

        sendHeartbeat()

        val prefs = getSharedPreferences("BraviaPrefs", Context.MODE_PRIVATE)
        val ips = listOf(cfg.ip1, cfg.ip2, cfg.ip3)
        val lines = mutableListOf<String>()

        ips.forEachIndexed { idx, ip ->
            val result = if (ip.isBlank() || ip == "0.0.0.0") CheckResult.Skipped
                         else checkAndSwitch(ip, cfg.psk)
            val label = result.label
            prefs.edit().putString("status${idx + 1}", label).apply()
            if (result !is CheckResult.Skipped) {
                lines += "TV${idx + 1}: $label"
                sendDisplayStatus(idx + 1, result.powerState, result.input)
            }
        }

        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        prefs.edit().putString("lastUpdate", time).apply()
        updateNotification(buildNotification("Last checked: $time", lines))
    }

    /**
     * Each outcome has a fixed label for display, plus the power and input strings sent to the
     * server.
     */
    sealed class CheckResult(val label: String, val powerState: String, val input: String) {
        object Ok          : CheckResult("ON · HDMI 1 ✓", "ON", "HDMI1")
        object Switched    : CheckResult("ON · Switched → HDMI 1", "ON", "NA")
        object Off         : CheckResult("OFF", "OFF", "OFF")
        object Unreachable : CheckResult("Unreachable", "Unreachable", "OFF")
        object Skipped     : CheckResult("—", "", "")
    }

    /**
     * Makes up to three requests: a power check, then an input check, then a switch. Any
     * exception, including a missing JSON key or a failed switch request, becomes Unreachable. For
     * example, "standby" returns Off after one request, and HDMI port 1 already playing returns Ok
     * after two.
     */
    private fun checkAndSwitch(ip: String, psk: String): CheckResult {
        return try {
            // ── Check power status ────────────────────────────────────────────
            val systemBody = JSONObject().apply {
                put("method", "getPowerStatus"); put("params", JSONArray()); put("id", 1); put("version", "1.0")
            }
            val powerResp = braviaPost(ip, "system", psk, systemBody)
            val status = JSONObject(powerResp)
                .getJSONArray("result").getJSONObject(0).getString("status")

            // Any status other than "active" counts as Off.
            if (status != "active") return CheckResult.Off

            // ── Check current input ───────────────────────────────────────────
            val inputBody = JSONObject().apply {
                put("method", "getPlayingContentInfo"); put("params", JSONArray()); put("id", 1); put("version", "1.0")
            }
            val inputResp = braviaPost(ip, "avContent", psk, inputBody)
            val uri = JSONObject(inputResp).getJSONArray("result")
                .getJSONObject(0).optString("uri", "")

            // A missing uri defaults to "", so it falls through to the switch.
            if (uri == "extInput:hdmi?port=1") return CheckResult.Ok

            // ── Switch to HDMI 1 ──────────────────────────────────────────────
            val playBody = JSONObject().apply {
                put("method", "setPlayContent")
                put("params", JSONArray().put(JSONObject().put("uri", "extInput:hdmi?port=1")))
                put("id", 1); put("version", "1.0")
            }
            braviaPost(ip, "avContent", psk, playBody)
            // Switched is returned without reading the input again.
            CheckResult.Switched
        } catch (_: Exception) {
            CheckResult.Unreachable
        }
    }

    /**
     * Sends a plain-HTTP POST to /sony/<service> with the PSK header and 5-second timeouts. An
     * HTTP error status makes reading inputStream throw, and checkAndSwitch catches that.
     */
    private fun braviaPost(ip: String, service: String, psk: String, body: JSONObject): String {
        val conn = (URL("http://$ip/sony/$service").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Auth-PSK", psk)
        }
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        return try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
    }

    /**
     * Failures are swallowed so that an unreachable status server does not stop the TV checks.
     */
    private fun sendHeartbeat() {
        try {
            val body = JSONObject().put("siteId", siteId)
            monitorPost(HEARTBEAT_URL, body)
        } catch (_: Exception) {}
    }

    private fun sendDisplayStatus(displayId: Int, displayStatus: String, input: String) {
        try {
            val body = JSONObject().apply {
                put("siteId",        siteId)
                put("displayId",     displayId)
                put("displayStatus", displayStatus)
                put("input",         input)
            }
            monitorPost(DISPLAYSTATUS_URL, body)
        } catch (_: Exception) {}
    }

    /**
     * Reading the response makes the request complete and turns an HTTP error status into an
     * exception for the caller to swallow.
     */
    private fun monitorPost(urlString: String, body: JSONObject) {
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        conn.inputStream.bufferedReader().readText()
        conn.disconnect()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(CHANNEL_ID, "Bravia Monitor", NotificationManager.IMPORTANCE_LOW).apply {
                description = "TV input auto-correction"
                getSystemService(NotificationManager::class.java).createNotificationChannel(this)
            }
        }
    }

    private fun buildNotification(title: String, lines: List<String>): Notification {
        // Tapping the notification opens MainActivity; request code 0 with the same intent yields
        // the same PendingIntent each time.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // An empty list (starting, disabled or every TV skipped) falls back to "Monitoring
        // active".
        val body = lines.joinToString("\n").ifEmpty { "Monitoring active" }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentIntent(pi)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(n: Notification) {
        // Reusing NOTIF_ID replaces the foreground notification in place instead of adding a new
        // one.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, n)
    }
}
