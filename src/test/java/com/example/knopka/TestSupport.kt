package com.example.knopka

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.knopka.stubs.StubServer
import com.example.knopka.vpn.VpnSessionLog
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.time.Duration
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Helpers the tests share. */
object TestSupport {
    /**
     * A getter rather than a stored value, so each access returns the application of the test now
     * running.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Makes Robolectric's active network a validated, non-VPN internet network (or takes it away). */
    fun setInternet(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Wi-Fi is always the only transport, so the app never sees this network as a VPN. Offline
        // still leaves an active network, only without INTERNET and VALIDATED.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Changes only the capabilities of the network that is active now. No network is added or
        // removed.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** An Xray JSON with a tun inbound whose first outbound server is 127.0.0.1:[port]. */
    fun xrayJson(port: Int, address: String = "10.0.0.1/30"): String =
        """{"inbounds":[{"protocol":"tun","settings":{"MTU":1400,"inet4_address":"$address"}}],
           "dns":{"servers":["10.0.0.2",{"address":"10.0.0.3"}]},
           "outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

    /** A local port that nothing listens on. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /** Socket factory that trusts the stand-in's certificate; built once. */
    private val stubTrustingSocketFactory by lazy {
        val trust = KeyStore.getInstance("PKCS12")
        // The trust store comes from StubServer and must be loaded with the password it was
        // written with.
        Files.newInputStream(StubServer.trustStore()).use { trust.load(it, "stubserver".toCharArray()) }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers
        SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory
    }

    /** The update server stand-in, serving [bundle] (none: 404) and [apk] from temporary files, over HTTPS that the app trusts. */
    fun stubServer(bundle: String?, apk: ByteArray? = null): StubServer {
        // This is process-wide. Every HttpsURLConnection opened afterwards trusts the server's
        // certificate, including the app's own.
        HttpsURLConnection.setDefaultSSLSocketFactory(stubTrustingSocketFactory)
        val bundleFile = Files.createTempFile("bundle", ".json")
        // A null bundle keeps only the temporary path, and the missing file is what makes the
        // server answer 404.
        if (bundle == null) Files.delete(bundleFile) else Files.writeString(bundleFile, bundle)
        val apkFile = apk?.let { Files.write(Files.createTempFile("app", ".apk"), it) }
        // Port 0 leaves the choice of port open, so callers take the address from url() and never
        // assume a port.
        return StubServer(0, bundleFile, apkFile)
    }

    /**
     * Standard alphabet with '=' padding. For example, "a" gives "YQ==".
     */
    fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Holds only the latest scenario. launchApp closes the previous one first, so at most one
     * activity is alive.
     */
    private var app: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity as the launcher does, or with a knopka:// [link] as its launch intent. */
    fun launchApp(link: String? = null): ActivityScenario<MainActivity> {
        closeApp()
        // Compose's AndroidUiDispatcher keeps the Choreographer of the first test, while Robolectric
        // makes a new one for each test: without this, a later test never gets idle.
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            // The dispatcher and its frame clock each hold a Choreographer, and both must point to
            // this test's.
            ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
        }
        val intent = Intent(context, MainActivity::class.java)
        // A link turns the launch into ACTION_VIEW with the link as data. Without one, the intent
        // has neither an action nor data.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return ActivityScenario.launch<MainActivity>(intent).also { app = it }
    }

    /** Waits until [text] is on screen. */
    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The system back, as the user gives it. */
    fun pressBack() = app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Destroys the activity, so that its composition does not outlive its test. */
    fun closeApp() {
        // Closing and then clearing makes a second closeApp do nothing.
        app?.close()
        app = null
    }

    /**
     * Runs the main looper until [condition] holds, for at most [timeoutMs] of real time; with
     * [clockStepMs], Robolectric's clock moves on by that much at each turn, so timers fire.
     */
    fun awaitMain(timeoutMs: Long = 10_000, clockStepMs: Long = 0, condition: () -> Boolean) {
        // The deadline uses real time, so the timeout holds even when clockStepMs is 0 and
        // Robolectric's clock never moves.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // With a step of 0, only tasks that are already due run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("not met in ${timeoutMs}ms; log: ${VpnSessionLog.entries.value}")
            // Gives work on other threads, such as fetches and downloads, time to progress between
            // checks.
            Thread.sleep(20)
        }
    }
}
