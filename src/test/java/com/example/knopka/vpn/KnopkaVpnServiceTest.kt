/*
 * Drives the VPN service end to end under Robolectric. Each test saves configs to the settings
 * store, sends a connect or disconnect intent through one shared service controller, then waits on
 * the service's static connection state and session log. The TUN the service built is read back
 * from the builder shadow's last config. The stub core's delay probe times a TCP connect to the
 * outbound server, so a local listening socket stands in for a reachable server, and closing it
 * makes probes fail. The log, the captured TUN config and the prepare result are reset before
 * every test.
 */
package com.example.knopka.vpn

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import com.example.knopka.TestSupport
import com.example.knopka.TestSupport.awaitMain
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.stubs.ShadowVpnServiceBuilder
import com.example.knopka.ui.state.ActiveChannel
import com.example.knopka.ui.state.ConnectionState
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class KnopkaVpnServiceTest {
    private val context = TestSupport.context
    private val store = VpnSettingsStore(context)
    /**
     * Port 0 binds a free ephemeral port. The socket never calls accept, but while it listens a
     * TCP connect to it still completes, and that connect is all the probe measures.
     */
    private val server = ServerSocket(0)
    /**
     * Created on the first start call and then reused, so a later disconnect intent reaches the
     * same service instance; tearDown destroys it only if a test called start.
     */
    private lateinit var controller: ServiceController<KnopkaVpnService>

    @Before
    fun setUp() {
        TestSupport.setInternet(true)
        // A null prepare result means VPN consent is already granted, so the connect goes ahead
        // without asking the user.
        ShadowVpnService.setPrepareResult(null)
        // The session log and the captured TUN config are statics, so leftovers from an earlier
        // test would satisfy this test's waits and checks.
        VpnSessionLog.clear()
        ShadowVpnServiceBuilder.lastConfig = null
    }

    @After
    fun tearDown() {
        if (::controller.isInitialized) controller.destroy()
        server.close()
    }

    private fun save(primary: String, secondary: String = "", apps: String = "") {
        // getOrThrow fails the test at once if the save fails, rather than letting it connect with
        // stale settings.
        store.saveConfigs(primary, secondary, apps, 0).getOrThrow()
    }

    /**
     * Every extra except the primary config is read from the saved snapshot; passing primary
     * explicitly, as "" below, lets a test send a config that differs from the stored one.
     */
    private fun start(action: String, primary: String = store.loadSnapshot().primaryJson): KnopkaVpnService {
        val snapshot = store.loadSnapshot()
        val intent = Intent(context, KnopkaVpnService::class.java).setAction(action)
            .putExtra(KnopkaVpnService.EXTRA_CONFIG, primary)
            .putExtra(KnopkaVpnService.EXTRA_SECONDARY_CONFIG, snapshot.secondaryJson)
            .putExtra(KnopkaVpnService.EXTRA_TUNNEL, snapshot.tunnelJson)
            .putExtra(KnopkaVpnService.EXTRA_ALLOWED_APPS, snapshot.allowedAppKeywords)
        if (!::controller.isInitialized) controller = Robolectric.buildService(KnopkaVpnService::class.java).create()
        // Each call uses flags 0 and start id 1; the service acts on the intent's action.
        controller.withIntent(intent).startCommand(0, 1)
        return controller.get()
    }

    /**
     * Matches a substring of any entry, so messages that carry extra detail still match.
     */
    private fun logged(text: String) = VpnSessionLog.entries.value.any { text in it }

    /** Moves Robolectric's clock on, so the session's timers fire. */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun connectOpensTunStartsCoreAndDisconnectTearsDown() {
        save(TestSupport.xrayJson(server.localPort))
        val service = start(KnopkaVpnService.ACTION_CONNECT)
        // Read right after the start command and before the looper runs, while the connect is
        // still in progress.
        assertEquals(ConnectionState.CONNECTING, KnopkaVpnService.connectionState.value)
        awaitMain { KnopkaVpnService.connectionState.value == ConnectionState.ON }
        assertTrue(logged("Connected (PRIMARY)"))
        assertTrue(XrayCore.isRunning())
        val tun = ShadowVpnServiceBuilder.lastConfig!!
        // These are the values the service handed to the builder, captured when the shadow's
        // establish ran.
        assertEquals("10.0.0.1/30", tun.addresses.single().toString())
        assertEquals(listOf("0.0.0.0/0"), tun.routes.map { it.destination.toString() })
        assertEquals(listOf("10.0.0.2", "10.0.0.3"), tun.dnsServers)
        assertEquals(1400, tun.mtu)
        // With no app keywords saved, every app except this one goes through the tunnel.
        assertEquals(listOf(context.packageName), tun.disallowedApplications)
        // The foreground notification exists while connected; after disconnect the last two checks
        // expect it to be gone.
        assertNotNull(shadowOf(service).lastForegroundNotification)

        start(KnopkaVpnService.ACTION_DISCONNECT)
        // Lets any work the disconnect queued on the main looper finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.OFF, KnopkaVpnService.connectionState.value)
        assertFalse(XrayCore.isRunning())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun revokeStopsTheSession() {
        save(TestSupport.xrayJson(server.localPort))
        val service = start(KnopkaVpnService.ACTION_CONNECT)
        awaitMain { KnopkaVpnService.connectionState.value == ConnectionState.ON }
        // Called directly with no looper idle, so the checks below require revoke to stop the core
        // and clear the state synchronously.
        service.onRevoke()
        assertEquals(ConnectionState.OFF, KnopkaVpnService.connectionState.value)
        assertFalse(XrayCore.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun connectWithoutConfigOrTunnelStopsTheService() {
        // An empty primary config gives the service nothing to connect with.
        val service = start(KnopkaVpnService.ACTION_CONNECT, primary = "")
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Started as a foreground service, it goes foreground before it stops.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(ConnectionState.OFF, KnopkaVpnService.connectionState.value)

        // A separate service gets only a primary config and no tunnel extra, so the missing tunnel
        // alone causes the stop.
        val noTunnel = Robolectric.buildService(
            KnopkaVpnService::class.java,
            Intent(KnopkaVpnService.ACTION_CONNECT).putExtra(KnopkaVpnService.EXTRA_CONFIG, TestSupport.xrayJson(1)),
        ).create().startCommand(0, 1).get()
        assertTrue(shadowOf(noTunnel).isStoppedBySelf)
    }

    @Test
    fun keywordsMatchingNoAppAbandonTheConnect() {
        // The keyword matches no installed package. The connect is then given up rather than
        // tunnelling every app.
        save(TestSupport.xrayJson(server.localPort), apps = "no.such.app")
        val service = start(KnopkaVpnService.ACTION_CONNECT)
        awaitMain { logged("Connect abandoned") }
        assertTrue(logged("App routing: no matching apps"))
        assertEquals(ConnectionState.OFF, KnopkaVpnService.connectionState.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun keywordsRouteOnlyMatchingApps() {
        // Installs a package whose name contains "messenger". The keyword "knopka" adds nothing,
        // since the app's own package is excluded from the result.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.messenger" })
        save(TestSupport.xrayJson(server.localPort), apps = "messenger; knopka")
        start(KnopkaVpnService.ACTION_CONNECT)
        awaitMain { KnopkaVpnService.connectionState.value == ConnectionState.ON }
        assertEquals(listOf("org.example.messenger"), ShadowVpnServiceBuilder.lastConfig!!.allowedApplications)
    }

    @Test
    fun probeOkSchedulesTheNextAndAFailedProbeSwitchesToSecondary() {
        val secondServer = ServerSocket(0)
        // The secondary uses another port and another TUN address, so the TUN rebuilt after a
        // switch can be told apart from the first.
        save(TestSupport.xrayJson(server.localPort), TestSupport.xrayJson(secondServer.localPort, "10.0.1.1/30"))
        start(KnopkaVpnService.ACTION_CONNECT)
        awaitMain { KnopkaVpnService.connectionState.value == ConnectionState.ON }
        // Probes are driven by timers, so this wait is given a clock step to move the clock while
        // it polls.
        awaitMain(clockStepMs = 100) { logged("Probe OK PRIMARY") }
        // A successful probe schedules the next one 10 seconds later, as the log line states.
        assertTrue(logged("next in 10s"))
        assertEquals(ActiveChannel.PRIMARY, KnopkaVpnService.activeChannel.value)

        // The primary server goes away: the next probe fails and the session moves on.
        server.close()
        // With the socket closed, the probe's TCP connect is refused. The stub's measureDelay then
        // returns -1 and the probe fails.
        awaitMain(clockStepMs = 100) { logged("Probe FAIL PRIMARY") }
        awaitMain(clockStepMs = 100) { logged("Switch complete → SECONDARY") }
        assertEquals(ActiveChannel.SECONDARY, KnopkaVpnService.activeChannel.value)
        // The TUN was established again with the secondary's address, and the state stays ON
        // across the switch.
        assertEquals("10.0.1.1/30", ShadowVpnServiceBuilder.lastConfig!!.addresses.single().toString())
        assertEquals(ConnectionState.ON, KnopkaVpnService.connectionState.value)
        secondServer.close()
    }

    @Test
    fun networkLossParksTheCoreAndItsReturnResumesIt() {
        save(TestSupport.xrayJson(server.localPort))
        start(KnopkaVpnService.ACTION_CONNECT)
        awaitMain { KnopkaVpnService.connectionState.value == ConnectionState.ON }
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!

        TestSupport.setInternet(false)
        // The callbacks are invoked by hand. Internet is turned off first, so the service sees no
        // connectivity when it reacts.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // Moves the clock far enough for the service's delayed handling of the loss to run.
        advance(1_200)
        awaitMain { logged("Internet lost — parking core") }
        // The core is parked, not stopped: the session is still enabled, so the state shows
        // CONNECTING rather than OFF.
        assertEquals(ConnectionState.CONNECTING, KnopkaVpnService.connectionState.value)
        assertFalse(XrayCore.isRunning())

        TestSupport.setInternet(true)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Lets the delayed restart run once the network is back.
        advance(1_000)
        awaitMain { KnopkaVpnService.connectionState.value == ConnectionState.ON }
        assertTrue(logged("Core restarted"))
        assertTrue(XrayCore.isRunning())
    }
}
