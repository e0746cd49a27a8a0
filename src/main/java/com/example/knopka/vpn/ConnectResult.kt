package com.example.knopka.vpn

/** Outcome of one [VpnConnector.connect] attempt. */
sealed class ConnectResult {
    data object Success : ConnectResult()

    /** No usable upstream network, or the attempt was superseded. */
    data object NetworkError : ConnectResult()

    data class Failed(val message: String) : ConnectResult()
}
