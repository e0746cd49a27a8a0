/*
 * Binds the whole process to a given network, or clears that binding, through ConnectivityManager,
 * logging any exception as a warning instead of throwing it. bind returns false both when the bind
 * is refused and when it throws.
 */
package com.example.knopka.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

object VpnNetworkBinding {
    private const val TAG = "VpnNetworkBinding"

    fun bind(context: Context, network: Network): Boolean {
        val cm = context.connectivityManager()
        return runCatching {
            cm.bindProcessToNetwork(network)
        }.onFailure {
            Log.w(TAG, "bind failed", it)
        }.getOrDefault(false)
    }

    fun unbind(context: Context) {
        val cm = context.connectivityManager()
        runCatching {
            // Passing null clears the process binding, so traffic follows the system default
            // network again.
            cm.bindProcessToNetwork(null)
        }.onFailure {
            Log.w(TAG, "unbind failed", it)
        }
    }

    private fun Context.connectivityManager(): ConnectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
