/*
 * Android VpnService that turns start intents into calls on a VpnSession and publishes shared
 * connection state. Callers use the companion: prepareIntent asks for the system VPN consent,
 * connect starts the service as a foreground service with its configs as string extras, and
 * disconnect sends a stop action. onCreate initialises XrayCore and builds the session, which must
 * exist before onStartCommand, onRevoke or onDestroy use it.
 */
package com.example.knopka.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.example.knopka.ui.state.ActiveChannel
import com.example.knopka.ui.state.ConnectionState
import kotlinx.coroutines.flow.StateFlow

class KnopkaVpnService : VpnService() {

    private lateinit var session: VpnSession

    override fun onCreate() {
        super.onCreate()
        XrayCore.init(applicationContext)
        // The session gets a main-looper Handler and a callback that runs stopSelf, so the session
        // can end the service itself.
        session = VpnSession(this, Handler(Looper.getMainLooper())) { stopSelf() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val primary = intent.getStringExtra(EXTRA_CONFIG) ?: ""
                val secondary = intent.getStringExtra(EXTRA_SECONDARY_CONFIG) ?: ""
                val tunnel = intent.getStringExtra(EXTRA_TUNNEL) ?: ""
                val allowedApps = intent.getStringExtra(EXTRA_ALLOWED_APPS) ?: ""
                // A tunnel config and at least one channel config are required. Otherwise the
                // service, started as a foreground service, goes foreground once and then stops
                // and is not restarted.
                if (tunnel.isBlank() || (primary.isBlank() && secondary.isBlank())) {
                    VpnNotifier(this).showConnecting()
                    stopSelf()
                    return START_NOT_STICKY
                }
                val requestedSecondary = intent.getBooleanExtra(EXTRA_START_ON_SECONDARY, false)
                // The validation above guarantees that the chosen channel's config is not blank.
                // If a secondary start is requested but the secondary config is blank, PRIMARY is
                // used. If the primary config is blank, SECONDARY is used even when it was not
                // requested.
                val initial = when {
                    requestedSecondary && secondary.isNotBlank() -> VpnChannel.SECONDARY
                    primary.isNotBlank() -> VpnChannel.PRIMARY
                    else -> VpnChannel.SECONDARY
                }
                session.start(primary, secondary, tunnel, allowedApps, initial)
                // START_STICKY lets the system recreate the service after its process is killed.
                // Such a restart delivers a null intent, which reaches the START_NOT_STICKY return
                // below.
                return START_STICKY
            }
            ACTION_DISCONNECT -> session.stop(true)
        }
        // This line is reached after a disconnect, and also for null or unknown actions, which do
        // nothing else.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the VPN permission is withdrawn. The session stops before the
     * superclass handles the revoke.
     */
    override fun onRevoke() {
        session.stop(true)
        super.onRevoke()
    }

    override fun onDestroy() {
        session.destroy()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.example.knopka.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.example.knopka.vpn.DISCONNECT"

        const val EXTRA_CONFIG = "config"
        const val EXTRA_SECONDARY_CONFIG = "secondary_config"
        const val EXTRA_TUNNEL = "tunnel"
        const val EXTRA_ALLOWED_APPS = "allowed_apps"
        const val EXTRA_START_ON_SECONDARY = "start_on_secondary"

        /**
         * These flows are aliases of VpnConnectionState's flows, so the UI can observe them
         * without binding to the service.
         */
        val connectionState: StateFlow<ConnectionState> = VpnConnectionState.connectionState

        val activeChannel: StateFlow<ActiveChannel> = VpnConnectionState.activeChannel

        val connectedSinceElapsedMs: StateFlow<Long?> = VpnConnectionState.connectedSinceElapsedMs

        fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

        fun connect(
            context: Context,
            primaryJson: String,
            secondaryJson: String,
            tunnelJson: String,
            allowedAppKeywords: String,
            startOnSecondary: Boolean = false,
        ) {
            val intent = Intent(context, KnopkaVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_CONFIG, primaryJson)
                putExtra(EXTRA_SECONDARY_CONFIG, secondaryJson)
                putExtra(EXTRA_TUNNEL, tunnelJson)
                putExtra(EXTRA_ALLOWED_APPS, allowedAppKeywords)
                putExtra(EXTRA_START_ON_SECONDARY, startOnSecondary)
            }
            // Starting with startForegroundService obliges the service to go foreground soon
            // afterwards.
            ContextCompat.startForegroundService(context, intent)
        }

        fun disconnect(context: Context) {
            context.startService(Intent(context, KnopkaVpnService::class.java).apply { action = ACTION_DISCONNECT })
        }
    }
}
