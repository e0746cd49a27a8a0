package com.example.knopka.vpn

import com.example.knopka.ui.state.ConnectionState

/**
 * Maps VPN session signals to the connection state shown on the Knopka button.
 *
 * ON   = tunnel up and internet available.
 * OFF  = VPN off, or nothing in progress and the tunnel is not up.
 * CONNECTING = user wants VPN on and we are connecting, waiting to reconnect,
 *              or the tunnel is up without internet.
 */
object ConnectionStateMapper {
    fun map(
        userEnabled: Boolean,
        connecting: Boolean,
        tunnelUp: Boolean,
        waitingReconnect: Boolean,
        hasInternet: Boolean,
    ): ConnectionState = when {
        // A disabled user switch wins over every other signal.
        !userEnabled -> ConnectionState.OFF

        // Checked before ON, so a tunnel that is up without internet shows CONNECTING.
        connecting || waitingReconnect || (tunnelUp && !hasInternet) ->
            ConnectionState.CONNECTING

        tunnelUp && hasInternet -> ConnectionState.ON

        else -> ConnectionState.OFF
    }
}
