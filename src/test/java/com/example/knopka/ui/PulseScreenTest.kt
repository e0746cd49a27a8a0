/*
 * Tests the power-button screen through touch input. A tap starts KnopkaVpnService with the stored
 * configs as extras, or stops it. It asks for VPN permission first when VpnService.prepare returns
 * an intent, and fetches a config first when none is stored. A hold while connecting starts on the
 * secondary channel. A swipe up from the bottom opens the menu, and a double tap there offers to
 * paste a clipboard link. The screen follows VpnConnectionState, which the tests publish directly.
 */
package com.example.knopka.ui

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.example.knopka.TestSupport
import com.example.knopka.TestSupport.base64
import com.example.knopka.ui.state.ConnectionState
import com.example.knopka.vpn.KnopkaVpnService
import com.example.knopka.vpn.VpnConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class PulseScreenTest : AppUiTest() {
    @Before
    fun setUp() {
        // A null prepare result means VPN permission is already held, so a tap goes straight to
        // starting the service; one test overrides this.
        ShadowVpnService.setPrepareResult(null)
        // Auto-update off: the main screen opens at once.
        store.saveUpdateSchedule("http://127.0.0.1:${TestSupport.closedPort()}/update", 0)
    }

    /**
     * Takes the next service start Robolectric recorded. Each call consumes one, so a second call
     * sees the start after it.
     */
    private fun nextService(): Intent? = shadowOf(context as Application).nextStartedService

    private fun tapButton() {
        // The button sits at the centre of the root, so a click there hits it.
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForIdle()
    }

    /** A gesture on the screen below the power button's stage. */
    private fun nearBottom(block: TouchInjectionScope.(Offset) -> Unit) =
        compose.onRoot().performTouchInput { block(Offset(centerX, bottom - 5f)) }

    @Test
    fun tapConnectsWithTheStoredConfigsAndTapAgainDisconnects() {
        store.saveConfigs(primary, secondary, "tele", 0).getOrThrow()
        TestSupport.launchApp()
        tapButton()
        val connect = nextService()!!
        assertEquals(KnopkaVpnService.ACTION_CONNECT, connect.action)
        // The service receives the stored pretty-printed configs, the apps keywords, and
        // START_ON_SECONDARY false. The default of true passed to getBooleanExtra makes a missing
        // extra fail the check.
        assertEquals(store.loadSnapshot().primaryJson, connect.getStringExtra(KnopkaVpnService.EXTRA_CONFIG))
        assertEquals(store.loadSnapshot().secondaryJson, connect.getStringExtra(KnopkaVpnService.EXTRA_SECONDARY_CONFIG))
        assertEquals("tele", connect.getStringExtra(KnopkaVpnService.EXTRA_ALLOWED_APPS))
        assertFalse(connect.getBooleanExtra(KnopkaVpnService.EXTRA_START_ON_SECONDARY, true))

        // The face follows the service: ON shows the session timer.
        VpnConnectionState.publish(ConnectionState.ON)
        // Once ON is published, a timer text beginning 00:00: appears.
        compose.onNode(hasText("00:00:", substring = true)).assertExists()
        tapButton()
        assertEquals(KnopkaVpnService.ACTION_DISCONNECT, nextService()!!.action)
    }

    @Test
    fun tapAsksForVpnPermissionFirstAndConnectsWhenGranted() {
        store.saveConfigs(primary, "", "", 0).getOrThrow()
        // A non-null prepare result makes the tap launch the system VPN request first, and no
        // service may start before its result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val app = TestSupport.launchApp()
        tapButton()
        app.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals("android.net.vpn.PREPARE", request.intent.action)
            assertNull(nextService())
            // Returning RESULT_OK for that request is what leads to the connect.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        compose.waitForIdle()
        assertEquals(KnopkaVpnService.ACTION_CONNECT, nextService()!!.action)
    }

    @Test
    fun tapWithoutConfigFetchesOneThenConnects() {
        TestSupport.stubServer("""{"primary":${primary}}""").use { server ->
            store.saveUpdateSchedule(server.url("/update"), 0)
            TestSupport.launchApp()
            tapButton()
            compose.waitUntil(10_000) { store.hasVpnConfig() }
            // peek looks without consuming, which leaves the intent for nextService below.
            compose.waitUntil(5_000) { shadowOf(context as Application).peekNextStartedService() != null }
            assertEquals(store.loadSnapshot().primaryJson, nextService()!!.getStringExtra(KnopkaVpnService.EXTRA_CONFIG))
        }
    }

    @Test
    fun holdWhileConnectingConnectsOnTheSecondaryChannel() {
        store.saveConfigs(primary, secondary, "", 0).getOrThrow()
        TestSupport.launchApp()
        // The state is published as CONNECTING before the press, because the hold is tested while
        // connecting.
        VpnConnectionState.publish(ConnectionState.CONNECTING)
        compose.waitForIdle()
        compose.onRoot().performTouchInput { down(center) }
        // The touch is held for 7.2 s of compose clock time between down and up.
        compose.mainClock.advanceTimeBy(7_200)
        compose.onRoot().performTouchInput { up() }
        val connect = nextService()!!
        assertEquals(KnopkaVpnService.ACTION_CONNECT, connect.action)
        // Ending the long hold asks the service to start on the secondary config.
        assertTrue(connect.getBooleanExtra(KnopkaVpnService.EXTRA_START_ON_SECONDARY, false))
    }

    @Test
    fun swipeUpOpensTheMenuWithSettingsAndLogs() {
        val app = TestSupport.launchApp()
        // A 300 px swipe upward, starting near the bottom edge, opens the menu.
        nearBottom { swipe(it, it - Offset(0f, 300f)) }
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Настройки VPN").assertExists()
        compose.onNodeWithText("Сохранить").assertExists()

        // Back leaves settings, so the menu has to be opened again to reach the logs.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        nearBottom { swipe(it, it - Offset(0f, 300f)) }
        compose.onNodeWithText("Логи").performClick()
        compose.onNodeWithText("Logs").assertExists()
    }

    @Test
    fun doubleTapPastesALinkFromTheClipboard() {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"))
        TestSupport.launchApp()
        nearBottom { doubleClick(it) }
        compose.onNodeWithText("Вставить ссылку").performClick()
        compose.onNodeWithText("В буфере обмена нет ссылки knopka://").assertExists()
        assertFalse(store.hasVpnConfig())

        // The link is taken out of the surrounding words and trailing period, and the primary is
        // saved pretty-printed.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Ключ: knopka://f?${base64(primary)}."))
        compose.onNodeWithText("Вставить ссылку").performClick()
        compose.waitUntil(5_000) { store.hasVpnConfig() }
        compose.onNodeWithText("Конфигурация добавлена").assertExists()
        assertEquals(store.loadSnapshot().primaryJson, org.json.JSONObject(primary).toString(2))
    }
}
