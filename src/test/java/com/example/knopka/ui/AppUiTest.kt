/*
 * Base for the Compose UI tests. The empty compose rule attaches to whatever activity
 * TestSupport.launchApp starts, and the two configs differ in port and tun address. After each
 * test the activity is closed and OFF is published, because VpnConnectionState is shared across
 * tests.
 */
package com.example.knopka.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.knopka.TestSupport
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.ui.state.ConnectionState
import com.example.knopka.vpn.VpnConnectionState
import org.junit.After
import org.junit.Rule

/** What the UI tests share: the compose rule, the store, two configs; each test closes its activity. */
abstract class AppUiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val context = TestSupport.context
    protected val store = VpnSettingsStore(context)
    protected val primary = TestSupport.xrayJson(1)
    protected val secondary = TestSupport.xrayJson(2, "10.0.1.1/30")

    @After
    fun closeApp() {
        TestSupport.closeApp()
        VpnConnectionState.publish(ConnectionState.OFF)
    }

    /**
     * Checks once, without waiting, whether any node has exactly this text.
     */
    protected fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}
