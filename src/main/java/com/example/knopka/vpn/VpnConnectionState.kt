/*
 * Holds process-wide observable VPN status: the connection state, which channel carries traffic,
 * and the elapsed-realtime moment the current session reached ON. The VPN side writes through the
 * internal publish and reset methods, and observers collect the read-only StateFlow views.
 * activeChannelName reads the current values directly for log lines.
 */
package com.example.knopka.vpn

import android.os.SystemClock
import com.example.knopka.ui.state.ActiveChannel
import com.example.knopka.ui.state.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnConnectionState {
    private val _state = MutableStateFlow(ConnectionState.OFF)
    val connectionState: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _activeChannel = MutableStateFlow(ActiveChannel.PRIMARY)
    val activeChannel: StateFlow<ActiveChannel> = _activeChannel.asStateFlow()

    /** Elapsed realtime when current session first reached ON; 0 while off. */
    private val _connectedSinceElapsedMs = MutableStateFlow(0L)
    val connectedSinceElapsedMs: StateFlow<Long> = _connectedSinceElapsedMs.asStateFlow()

    internal fun publish(state: ConnectionState) {
        _state.value = state
        when (state) {
            ConnectionState.ON -> {
                // Only the first ON of a session stamps the time, so a later ON keeps the original
                // start. For example, ON at 1000, then CONNECTING, then ON at 5000 still reports
                // 1000.
                if (_connectedSinceElapsedMs.value == 0L) {
                    _connectedSinceElapsedMs.value = SystemClock.elapsedRealtime()
                }
            }
            // Only OFF clears the timestamp, which makes the next ON start a fresh session.
            ConnectionState.OFF -> _connectedSinceElapsedMs.value = 0L
            ConnectionState.CONNECTING -> Unit
        }
    }

    internal fun publishChannel(channel: VpnChannel) {
        // Maps the internal VpnChannel onto the UI's ActiveChannel one-to-one.
        _activeChannel.value = when (channel) {
            VpnChannel.PRIMARY -> ActiveChannel.PRIMARY
            VpnChannel.SECONDARY -> ActiveChannel.SECONDARY
        }
    }

    internal fun resetChannel() {
        _activeChannel.value = ActiveChannel.PRIMARY
    }

    /** Active channel name for logging, or null when VPN is not ON. */
    fun activeChannelName(): String? {
        // CONNECTING counts as not ON here, so no channel is named while a connection is still
        // being set up.
        if (_state.value != ConnectionState.ON) return null
        return when (_activeChannel.value) {
            ActiveChannel.PRIMARY -> "primary"
            ActiveChannel.SECONDARY -> "secondary"
        }
    }
}
