/*
 * Owns a single Android VPN TUN interface built from VpnTunParams and pins it to the device's
 * current underlying network. open() reads that network first and closes any existing interface
 * under the lock. It then builds the new interface without the lock and checks state again under
 * the lock before installing and pinning it. Every *Locked helper assumes the caller already holds
 * the lock, which guards iface and pinnedNetwork. Closing unpins first, so the service's
 * underlying networks are cleared while the interface still exists.
 */
package com.example.knopka.vpn

import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import com.example.knopka.data.VpnTunParams

class VpnTunnel(private val service: VpnService) {

    private val lock = Any()
    private var iface: ParcelFileDescriptor? = null
    private var pinnedNetwork: Network? = null

    fun isOpen(): Boolean = synchronized(lock) { iface != null }

    fun pinnedNetwork(): Network? = synchronized(lock) { pinnedNetwork }

    fun fd(): Int = synchronized(lock) {
        // Throws IllegalStateException when no interface is open, so callers should check isOpen()
        // first or be ready to catch it.
        iface?.fd ?: error("TUN is not open")
    }

    fun open(
        params: VpnTunParams,
        proceed: () -> Boolean = { true },
    ): Boolean {
        val underlying = NetworkChecker.getUnderlyingNetwork(service)

        synchronized(lock) {
            // proceed lets the caller abort; a false here returns before closing, so the current
            // interface is left untouched.
            if (!proceed()) return false
            closeLocked()
        }

        // Built without holding the lock, so isOpen(), fd() and close() are not blocked meanwhile;
        // the next block checks state again because proceed may have changed or another open() may
        // have finished.
        val newIface = buildInterface(params, underlying)

        synchronized(lock) {
            if (!proceed()) {
                runCatching { newIface?.close() }
                return false
            }
            // Another open() installed an interface while this one was being built.
            if (iface != null) {
                runCatching { newIface?.close() }
                return false
            }
            // Null means app routing matched nothing or establish() failed; the old interface is
            // already closed, so the tunnel ends up fully closed.
            if (newIface == null) return false

            iface = newIface

            // With no underlying network the tunnel stays open but unpinned and still counts as
            // success.
            if (underlying == null) {
                return true
            }
            // A pinning failure tears down the new interface rather than leaving it open
            // half-configured.
            if (!pinToLocked(underlying)) {
                closeLocked()
                return false
            }
            return true
        }
    }

    fun close() {
        synchronized(lock) {
            closeLocked()
        }
    }

    fun unpin() {
        synchronized(lock) {
            unpinLocked()
        }
    }

    fun refreshUnderlyingNetwork(): Boolean {
        // Returns false without changing state when no network is found or no interface is open.
        val underlying = NetworkChecker.getUnderlyingNetwork(service) ?: return false
        synchronized(lock) {
            if (iface == null) return false
            return pinToLocked(underlying)
        }
    }

    private fun closeLocked() {
        unpinLocked()
        pinnedNetwork = null
        runCatching { iface?.close() }
        iface = null
    }

    private fun unpinLocked() {
        // The underlying networks are cleared only while an interface exists, but the binding is
        // always undone.
        if (iface != null) {
            runCatching { service.setUnderlyingNetworks(emptyArray()) }
                .onFailure { Log.w(TAG, "setUnderlyingNetworks failed", it) }
        }
        VpnNetworkBinding.unbind(service)
    }

    /**
     * Success needs both setUnderlyingNetworks and bind to succeed; pinnedNetwork changes only
     * then, so a failed re-pin keeps the previous value.
     */
    private fun pinToLocked(underlying: Network): Boolean {
        if (iface == null) return false

        val result = runCatching { service.setUnderlyingNetworks(arrayOf(underlying)) }
            .onFailure { Log.w(TAG, "setUnderlyingNetworks failed", it) }

        if (!result.isSuccess) return false

        if (VpnNetworkBinding.bind(service, underlying)) {
            pinnedNetwork = underlying
            return true
        }
        return false
    }

    private fun buildInterface(
        params: VpnTunParams,
        underlying: Network?,
    ): ParcelFileDescriptor? {
        val builder = service.Builder()
            .setSession(params.sessionName)
            .setMtu(params.mtu)
            .addAddress(params.address, params.prefixLength)

        for (route in params.routes) {
            builder.addRoute(route.address, route.prefixLength)
        }

        for (dns in params.dnsServers) {
            builder.addDnsServer(dns)
        }

        // Returning null here skips establish(), so no interface is created.
        if (!applyAppRouting(builder, params)) {
            return null
        }

        // setMetered exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(params.metered)
        }

        if (underlying != null) {
            runCatching { builder.setUnderlyingNetworks(arrayOf(underlying)) }
                .onFailure { Log.w(TAG, "setUnderlyingNetworks failed", it) }
        }

        return runCatching { builder.establish() }
            .onFailure { Log.e(TAG, "establish() failed", it) }
            .getOrNull()
    }

    private fun applyAppRouting(
        builder: VpnService.Builder,
        params: VpnTunParams,
    ): Boolean = with(builder) {
        if (VpnAppRouter.isFullTunnel(params.allowedAppKeywords)) {
            VpnSessionLog.log("App routing: all apps → VPN")
            if (params.excludePackages.isNotEmpty()) {
                VpnSessionLog.log("App routing: excluded ${params.excludePackages.joinToString()}")
            }
            for (pkg in params.excludePackages) {
                runCatching { addDisallowedApplication(pkg) }
                    .onFailure { Log.w(TAG, "addDisallowedApplication failed: $pkg", it) }
            }
            return true
        }

        val allowed = VpnAppRouter.resolveAllowedPackages(
            service,
            params.allowedAppKeywords,
            params.excludePackages,
        )
        // An empty allow list fails the build, because a Builder with no allowed applications
        // would route every app through the VPN.
        if (allowed.isEmpty()) {
            Log.w(TAG, "No apps matched keywords: ${params.allowedAppKeywords}")
            VpnSessionLog.log("App routing: no matching apps")
            return false
        }

        VpnSessionLog.log("App routing: ${allowed.size} apps → VPN")
        VpnSessionLog.log("App routing: ${allowed.joinToString()}")

        for (pkg in allowed) {
            runCatching { addAllowedApplication(pkg) }
                .onFailure { Log.w(TAG, "addAllowedApplication failed: $pkg", it) }
        }
        return true
    }

    private companion object {
        private const val TAG = "VpnTunnel"
    }
}
