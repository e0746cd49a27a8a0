/*
 * Runs one VPN connection attempt synchronously. It checks permission and connectivity, resolves
 * TUN parameters from the config strings, opens the tunnel, refreshes its underlying network, and
 * then starts the Xray core on the tunnel's file descriptor, all under one deadline. Between steps
 * it consults isCurrentAttempt and the deadline, so a superseded or slow attempt returns early.
 * Once the tunnel may be open, failing exits go through connectAbort, which stops the core and
 * closes the tunnel only if the attempt is still current. A stale attempt leaves both untouched.
 */
package com.example.knopka.vpn

import android.net.VpnService
import android.os.SystemClock
import com.example.knopka.data.VpnTunParams

object VpnConnector {

    fun connect(
        service: VpnService,
        configJson: String,
        tunnelJson: String,
        allowedAppKeywords: String,
        tunnel: VpnTunnel,
        onCoreShutdown: () -> Unit,
        isCurrentAttempt: () -> Boolean,
    ): ConnectResult {
        // One deadline covers the whole attempt, and each shouldAbort checkpoint below compares
        // against it instead of timing steps separately.
        val deadlineMs = SystemClock.elapsedRealtime() + VpnTiming.CONNECT_TIMEOUT_MS

        // VpnService.prepare returns a non-null Intent while the user has not yet granted consent,
        // so nothing is opened in that case.
        if (VpnService.prepare(service) != null) {
            return ConnectResult.Failed("VPN permission not granted")
        }
        if (!NetworkChecker.hasInternet(service)) {
            return ConnectResult.NetworkError
        }
        try {
            if (VpnTimeouts.shouldAbort(deadlineMs, isCurrentAttempt)) {
                return connectTimedOut(isCurrentAttempt, tunnel)
            }
            val tunParams = VpnTunParams.resolve(
                configJson,
                tunnelJson,
                service.packageName,
                allowedAppKeywords,
            )
            // This returns before the tunnel is opened, so a stale attempt here has nothing to
            // tear down.
            if (!isCurrentAttempt()) return connectStale()
            val opened = tunnel.open(tunParams, isCurrentAttempt)
            if (!opened) {
                return if (isCurrentAttempt()) {
                    ConnectResult.Failed("Failed to establish VPN interface (no matching apps for routing)")
                } else {
                    connectStale()
                }
            }
            if (VpnTimeouts.shouldAbort(deadlineMs, isCurrentAttempt)) {
                return connectTimedOut(isCurrentAttempt, tunnel)
            }
            if (!NetworkChecker.hasInternet(service)) {
                return connectAbort(isCurrentAttempt, tunnel, ConnectResult.NetworkError)
            }
            // A false result is reported as a network error rather than a core failure, and the
            // opened tunnel is torn down.
            if (!tunnel.refreshUnderlyingNetwork()) {
                return connectAbort(isCurrentAttempt, tunnel, ConnectResult.NetworkError)
            }
            if (VpnTimeouts.shouldAbort(deadlineMs, isCurrentAttempt)) {
                return connectTimedOut(isCurrentAttempt, tunnel)
            }
            val started = VpnTimeouts.startXrayBeforeDeadline(
                deadlineElapsedMs = deadlineMs,
                threadName = "knopka-xray-start",
                shouldContinue = isCurrentAttempt,
                configJson = configJson,
                tunFd = tunnel.fd(),
                onCoreShutdown = { onCoreShutdown() },
                onStatus = { line ->
                    if (line.isNotBlank()) VpnSessionLog.log("xray: $line")
                },
            )
            // If the core did not start, a stale attempt returns without touching the core.
            // Otherwise the core is stopped and the deadline is checked again, so a start that ran
            // out of time reports NetworkError rather than Failed.
            if (!started) {
                if (!isCurrentAttempt()) return connectStale()
                XrayCore.stop()
                if (VpnTimeouts.shouldAbort(deadlineMs, isCurrentAttempt)) {
                    return connectTimedOut(isCurrentAttempt, tunnel)
                }
                return connectAbort(isCurrentAttempt, tunnel, ConnectResult.Failed("Xray core failed to start"))
            }
            if (!isCurrentAttempt()) return connectStale()
            // Connectivity is checked once more after the core is up, since it may have dropped
            // during startup.
            if (!NetworkChecker.hasInternet(service)) {
                return connectAbort(isCurrentAttempt, tunnel, ConnectResult.NetworkError)
            }
            return ConnectResult.Success
        } catch (e: Exception) {
            // Any exception thrown along the way becomes a Failed result carrying its message,
            // with the same teardown as the other failures.
            VpnSessionLog.log("Connect error: ${e.message ?: "unknown"}")
            return connectAbort(
                isCurrentAttempt,
                tunnel,
                ConnectResult.Failed("VPN failed: ${e.message ?: "unknown error"}"),
            )
        }
    }

    /**
     * A superseded attempt reports NetworkError and performs no teardown.
     */
    private fun connectStale(): ConnectResult {
        return ConnectResult.NetworkError
    }

    /**
     * Stops the core before closing the tunnel whose descriptor it was given.
     */
    private fun connectAbort(
        isCurrentAttempt: () -> Boolean,
        tunnel: VpnTunnel,
        result: ConnectResult,
    ): ConnectResult {
        if (!isCurrentAttempt()) return connectStale()
        XrayCore.stop()
        tunnel.close()
        return result
    }

    private fun connectTimedOut(isCurrentAttempt: () -> Boolean, tunnel: VpnTunnel): ConnectResult {
        VpnSessionLog.log("Connect timed out (5000ms)")
        return connectAbort(isCurrentAttempt, tunnel, ConnectResult.NetworkError)
    }
}
