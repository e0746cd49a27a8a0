/*
 * Hands the alarm broadcast to VpnConfigAutoUpdate.onAlarm and holds it open with goAsync until
 * the completion callback finishes it.
 */
package com.example.knopka.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VpnConfigUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val pending = goAsync()
        VpnConfigAutoUpdate.onAlarm(context) {
            pending.finish()
        }
    }
}
