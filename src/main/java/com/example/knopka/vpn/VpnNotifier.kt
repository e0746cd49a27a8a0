/*
 * Keeps one ongoing foreground notification for the service and changes its text as the VPN moves
 * between connecting, waiting for a network and connected. The foregroundActive flag picks the
 * path. The first show call promotes the service, and later calls only repost the notification.
 * sync and update do nothing until the service is in the foreground. dismiss leaves the foreground
 * and resets the flag, so the next show call starts it again.
 */
package com.example.knopka.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.knopka.MainActivity
import com.example.knopka.R
import com.example.knopka.ui.state.ConnectionState

class VpnNotifier(private val service: Service) {
    /**
     * True from startForeground until dismiss; it is tracked only here.
     */
    private var foregroundActive = false

    fun showConnecting() {
        ensureForeground(service.getString(R.string.vpn_notification_connecting))
    }

    fun showWaitingForNetwork() {
        ensureForeground(service.getString(R.string.vpn_notification_waiting_network))
    }

    fun sync(state: ConnectionState) {
        // sync never promotes the service, so a state that arrives before any show call or after
        // dismiss is dropped.
        if (!foregroundActive) return
        val text = when (state) {
            ConnectionState.ON -> service.getString(R.string.vpn_notification_text)
            // Both states that are not yet connected pick their text from current connectivity, so
            // OFF still shows a connecting or waiting message while the notification is up.
            ConnectionState.CONNECTING, ConnectionState.OFF ->
                if (NetworkChecker.hasInternet(service)) {
                    service.getString(R.string.vpn_notification_connecting)
                } else {
                    service.getString(R.string.vpn_notification_waiting_network)
                }
        }
        update(text)
    }

    fun dismiss() {
        if (!foregroundActive) return
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        foregroundActive = false
    }

    private fun ensureForeground(contentText: String) {
        if (!foregroundActive) {
            service.startForeground(NOTIFICATION_ID, build(contentText))
            foregroundActive = true
        } else {
            update(contentText)
        }
    }

    private fun update(contentText: String) {
        if (!foregroundActive) return
        service.getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, build(contentText))
    }

    private fun build(contentText: String): Notification {
        ensureChannel()
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild, and
        // FLAG_IMMUTABLE stops whoever fires it from changing the intent.
        val openApp = PendingIntent.getActivity(
            service,
            0,
            Intent(service, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(service.getString(R.string.vpn_notification_title))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_stat_knopka)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26. The channel is requested on every build,
        // with low importance so that text updates make no sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        service.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                service.getString(R.string.vpn_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    private companion object {
        const val CHANNEL_ID = "knopka_vpn"
        const val NOTIFICATION_ID = 1
    }
}
