package com.example.knopka

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.knopka.vpn.VpnSessionLog
import java.net.ServerSocket
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Helpers the tests share. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Makes Robolectric's active network a validated, non-VPN internet network (or takes it away). */
    fun setInternet(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** An Xray JSON with a tun inbound whose first outbound server is 127.0.0.1:[port]. */
    fun xrayJson(port: Int, address: String = "10.0.0.1/30"): String =
        """{"inbounds":[{"protocol":"tun","settings":{"MTU":1400,"inet4_address":"$address"}}],
           "dns":{"servers":["10.0.0.2",{"address":"10.0.0.3"}]},
           "outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

    /** A local port that nothing listens on. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /** Runs the main looper until [condition] holds, for at most [timeoutMs] of real time. */
    fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("not met in ${timeoutMs}ms; log: ${VpnSessionLog.entries.value}")
            Thread.sleep(20)
        }
    }
}
