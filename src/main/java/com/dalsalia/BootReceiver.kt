/*
 * On boot completion, starts MonitorService in the foreground and opens MainActivity unless the
 * hidden-on-boot flag stored by MainActivity is true; any other action is ignored.
 */
package com.dalsalia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts monitoring at boot, and opens the screen unless hidden mode is on. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        ContextCompat.startForegroundService(context, Intent(context, MonitorService::class.java))
        val prefs = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(MainActivity.KEY_HIDDEN_ON_BOOT, false)) {
            // A receiver's context has no task of its own, so the new-task flag is required to
            // start an activity.
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
