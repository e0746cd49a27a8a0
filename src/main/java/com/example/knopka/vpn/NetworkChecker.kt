/*
 * Finds a non-VPN network that has internet capability and notifies callers when such connectivity
 * appears, disappears or switches. Lookups try the remembered preferredPhysical first, then the
 * active network and then all networks, wanting validation first and then not. registerListener
 * moves ConnectivityManager callbacks onto the main thread, debounces them, and compares each
 * fresh lookup with the last reported state to choose a callback. preferredPhysical is shared by
 * lookups, the listener and maybeAdopt, and is cleared by the returned unregister function.
 */
package com.example.knopka.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Физический интернет с устойчивым underlying network.
 */
object NetworkChecker {
    /**
     * Losses wait 200 ms longer than gains, giving a quick replacement network time to appear
     * before onOffline fires.
     */
    private const val DEBOUNCE_ONLINE_MS = 1000L
    private const val DEBOUNCE_OFFLINE_MS = 1200L

    /**
     * Volatile because getUnderlyingNetwork may read it from any thread, while the listener writes
     * it on the main thread.
     */
    @Volatile
    private var preferredPhysical: Network? = null

    fun hasInternet(context: Context): Boolean =
        getUnderlyingNetwork(context) != null

    fun getUnderlyingNetwork(context: Context): Network? {
        val cm = connectivityManager(context)
        val preferred = preferredPhysical
        // The remembered network wins while it still has internet and no VPN transport, even if
        // unvalidated.
        if (preferred != null && isUsable(cm, preferred)) return preferred
        return findPhysical(cm, requireValidated = true)
            ?: findPhysical(cm, requireValidated = false)
    }

    fun registerListener(
        context: Context,
        onOnline: () -> Unit,
        onOffline: () -> Unit,
        onNetworkChanged: () -> Unit = {},
    ): () -> Unit {
        val appContext = context.applicationContext
        val cm = connectivityManager(appContext)
        val mainHandler = Handler(Looper.getMainLooper())
        val closed = AtomicBoolean(false)
        // Initial state is captured before registering, so the first refresh fires nothing unless
        // the network actually differs.
        var lastOnline = hasInternet(appContext)
        var lastNetwork = if (lastOnline) getUnderlyingNetwork(appContext) else null
        preferredPhysical = lastNetwork
        var pendingRefresh: Runnable? = null

        // Fires at most one callback: null after online gives onOffline, non-null after offline
        // gives onOnline, another network while online gives onNetworkChanged, and a repeat gives
        // nothing.
        fun emit(upstream: Network?) {
            if (closed.get()) return
            val online = upstream != null
            when {
                !online -> {
                    preferredPhysical = null
                    if (lastOnline) {
                        lastOnline = false
                        lastNetwork = null
                        onOffline()
                    }
                }
                else -> {
                    preferredPhysical = upstream
                    if (!lastOnline) {
                        lastOnline = true
                        lastNetwork = upstream
                        onOnline()
                    } else if (upstream != lastNetwork) {
                        lastNetwork = upstream
                        onNetworkChanged()
                    }
                }
            }
        }

        fun refreshNow() {
            pendingRefresh = null
            emit(getUnderlyingNetwork(appContext))
        }

        // Each event cancels the pending refresh and schedules a new one, so a burst collapses
        // into one lookup; onLost then onAvailable 500 ms later leaves a single refresh 1000 ms
        // after the second.
        fun refreshDebounced(offline: Boolean) {
            if (closed.get()) return
            pendingRefresh?.let { mainHandler.removeCallbacks(it) }
            val delay = if (offline) DEBOUNCE_OFFLINE_MS else DEBOUNCE_ONLINE_MS
            val runnable = Runnable { refreshNow() }
            pendingRefresh = runnable
            mainHandler.postDelayed(runnable, delay)
        }

        // Keeps the local state and pendingRefresh on the main thread, and drops blocks that run
        // after close.
        fun onMain(block: () -> Unit) {
            val run = {
                if (!closed.get()) block()
            }
            if (Looper.myLooper() == mainHandler.looper) run() else {
                mainHandler.post { run() }
            }
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onMain {
                maybeAdopt(cm, network)
                refreshDebounced(offline = false)
            }

            override fun onLost(network: Network) = onMain {
                if (preferredPhysical == network) preferredPhysical = null
                refreshDebounced(offline = true)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                onMain {
                    val now = cm.getNetworkCapabilities(network)
                    // A preferred network that lost internet or gained VPN transport is dropped
                    // and refreshed with the offline delay.
                    if (network == preferredPhysical &&
                        (now == null || !isPhysicalInternet(now))
                    ) {
                        preferredPhysical = null
                        refreshDebounced(offline = true)
                    } else {
                        maybeAdopt(cm, network)
                        refreshDebounced(offline = false)
                    }
                }
        }

        // NOT_VPN keeps VPN networks, including this app's tunnel, out of the callbacks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        cm.registerNetworkCallback(request, callback)
        // The flag is set first so already posted blocks and refreshes return early; runCatching
        // absorbs an unregister failure, such as on a second call.
        return {
            closed.set(true)
            pendingRefresh?.let { mainHandler.removeCallbacks(it) }
            pendingRefresh = null
            runCatching { cm.unregisterNetworkCallback(callback) }
            preferredPhysical = null
        }
    }

    /**
     * Switches only if the current network is unusable, or the incoming is validated and the
     * current is not; unvalidated current Wi-Fi with validated incoming cellular adopts cellular,
     * two validated networks keep the current.
     */
    private fun maybeAdopt(cm: ConnectivityManager, incoming: Network) {
        val caps = cm.getNetworkCapabilities(incoming) ?: return
        if (!isPhysicalInternet(caps)) return

        val current = preferredPhysical
        val currentUsable = current != null && isUsable(cm, current)
        val currentValidated = current != null && isValidated(cm, current)
        val incomingValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        // Рабочую сеть меняем только на ту, что VALIDATED, когда текущая нет.
        if (currentUsable && (currentValidated || !incomingValidated)) return

        preferredPhysical = incoming
    }

    private fun connectivityManager(context: Context): ConnectivityManager =
        context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun findPhysical(cm: ConnectivityManager, requireValidated: Boolean): Network? {
        // The system default network is preferred; otherwise the first match in allNetworks order.
        cm.activeNetwork?.takeIf { matches(cm, it, requireValidated) }?.let { return it }
        return cm.allNetworks.firstOrNull { matches(cm, it, requireValidated) }
    }

    private fun isUsable(cm: ConnectivityManager, network: Network): Boolean =
        matches(cm, network, requireValidated = false)

    private fun isValidated(cm: ConnectivityManager, network: Network): Boolean =
        matches(cm, network, requireValidated = true)

    private fun matches(
        cm: ConnectivityManager,
        network: Network,
        requireValidated: Boolean,
    ): Boolean {
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (!isPhysicalInternet(caps)) return false
        return !requireValidated ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun isPhysicalInternet(caps: NetworkCapabilities): Boolean =
        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
