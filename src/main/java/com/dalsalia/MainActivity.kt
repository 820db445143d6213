/*
 * Edits the monitoring settings kept by ConfigFile and shows the per-display state that
 * MonitorService writes into the BraviaPrefs preferences. onCreate fills the fields from
 * ConfigFile.read, wires the hidden switch and the save and toggle buttons, and starts
 * MonitorService. While the activity is resumed, a main-looper runnable calls showState every
 * three seconds, so it re-reads both the config and the preferences. Save keeps the enabled flag
 * from the file and the toggle keeps everything else, so neither overwrites the other's part of
 * the config.
 */
package com.dalsalia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * The app's screen: edits the IPs and PSK in bravia.xml, switches monitoring on and off, stores the
 * hidden-on-boot choice and shows the state that MonitorService leaves in the BraviaPrefs preferences.
 */
class MainActivity : Activity() {

    companion object {
        const val PREFS = "BraviaPrefs"
        const val KEY_HIDDEN_ON_BOOT = "hiddenOnBoot"
        /**
         * Marks an empty IP slot: save writes it for blank fields, onCreate shows it as an empty
         * field and showState reports it as not configured.
         */
        private const val NO_IP = "0.0.0.0"
        private const val REFRESH_MS = 3000L
    }

    /**
     * Lazy because findViewById only works after setContentView; index i matches ip1, ip2 and ip3
     * of BraviaConfig.
     */
    private val ipFields by lazy { listOf(R.id.etIp1, R.id.etIp2, R.id.etIp3).map { findViewById<EditText>(it) } }
    private val btnToggle by lazy { findViewById<Button>(R.id.btnToggle) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself, so it keeps running until onPause removes it; posting it in onResume also
     * refreshes the screen at once.
     */
    private val refresh = object : Runnable {
        override fun run() {
            showState()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val cfg = ConfigFile.read()
        // A slot holding NO_IP shows as an empty field, so saving again stores the placeholder
        // again rather than the literal text.
        listOf(cfg.ip1, cfg.ip2, cfg.ip3).forEachIndexed { i, ip -> ipFields[i].setText(ip.takeIf { it != NO_IP } ?: "") }
        findViewById<EditText>(R.id.etPsk).setText(cfg.psk)
        showToggle(cfg.enabled)

        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        findViewById<Switch>(R.id.switchHidden).apply {
            isChecked = prefs.getBoolean(KEY_HIDDEN_ON_BOOT, false)
            // Stored as soon as it is switched; BootReceiver reads this flag at the next boot.
            setOnCheckedChangeListener { _, hidden ->
                prefs.edit().putBoolean(KEY_HIDDEN_ON_BOOT, hidden).apply()
                toast(if (hidden) R.string.toast_hidden_mode_on else R.string.toast_hidden_mode_off)
            }
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
        btnToggle.setOnClickListener {
            // Re-reads the file instead of the fields, so unsaved edits are not written and only
            // enabled changes.
            val current = ConfigFile.read()
            // On a failed write the label is left as it was, so it still matches the stored state.
            if (!ConfigFile.write(current.copy(enabled = !current.enabled))) return@setOnClickListener toast(R.string.toast_save_failed)
            // current.enabled is the old value; for example, false before the click gives the
            // disable label and the enabled toast.
            showToggle(!current.enabled)
            toast(if (!current.enabled) R.string.toast_monitoring_enabled else R.string.toast_monitoring_disabled)
        }

        // Started whether or not monitoring is enabled.
        ContextCompat.startForegroundService(this, Intent(this, MonitorService::class.java))
        showState()
    }

    override fun onResume() {
        super.onResume()
        handler.post(refresh)
    }

    override fun onPause() {
        // Removed before super so no showState runs while the activity is paused.
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    private fun save() {
        val ips = ipFields.map { it.text.toString().trim() }
        // With every field blank nothing is written and the config keeps its previous IPs.
        if (ips.all { it.isEmpty() }) {
            toast(R.string.toast_enter_ip)
            return
        }
        // An empty PSK is stored as "0".
        val psk = findViewById<EditText>(R.id.etPsk).text.toString().trim().ifEmpty { "0" }
        // enabled comes from the file, so saving never switches monitoring; fields A, blank, C are
        // stored as A, NO_IP, C.
        val cfg = BraviaConfig(ConfigFile.read().enabled, ips[0].ifEmpty { NO_IP }, ips[1].ifEmpty { NO_IP }, ips[2].ifEmpty { NO_IP }, psk)
        toast(if (ConfigFile.write(cfg)) R.string.toast_settings_saved else R.string.toast_save_failed)
        // Refreshes at once, since a slot that was just cleared should now read not configured.
        showState()
    }

    private fun showToggle(enabled: Boolean) {
        btnToggle.setText(if (enabled) R.string.btn_disable_monitoring else R.string.btn_enable_monitoring)
    }

    /**
     * The preference key for slot i is status(i+1). A blank or NO_IP slot reads not configured
     * even when a stored status exists; a configured slot without a stored status reads not yet
     * checked.
     */
    private fun showState() {
        val cfg = ConfigFile.read()
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val labels = listOf(R.id.tvIpLabel1, R.id.tvIpLabel2, R.id.tvIpLabel3)
        val statuses = listOf(R.id.tvStatus1, R.id.tvStatus2, R.id.tvStatus3)
        val names = listOf(R.string.tv_label_1, R.string.tv_label_2, R.string.tv_label_3)
        listOf(cfg.ip1, cfg.ip2, cfg.ip3).forEachIndexed { i, ip ->
            findViewById<TextView>(labels[i]).setText(names[i])
            findViewById<TextView>(statuses[i]).text = when {
                ip.isBlank() || ip == NO_IP -> getString(R.string.status_not_configured)
                else -> prefs.getString("status${i + 1}", null) ?: getString(R.string.status_not_yet_checked)
            }
        }
        // Shows a dash until a lastUpdate value has been stored.
        findViewById<TextView>(R.id.tvLastUpdate).text =
            prefs.getString("lastUpdate", null)?.let { getString(R.string.last_checked_prefix) + it }
                ?: getString(R.string.status_dash)
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
}
