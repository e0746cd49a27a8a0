/*
 * Drives MainActivity end to end against local servers. When the saved interval is above zero, a
 * startup check fetches the bundle with the app headers before the main screen opens. knopka links
 * at launch or by new intent install configs or set the update URL. A hard update disconnects the
 * VPN, leaves no alarm and downloads the APK to install. Each test saves the update schedule
 * before launchApp, and screen texts are matched literally.
 */
package com.example.knopka.ui

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.knopka.MainActivity
import com.example.knopka.TestSupport
import com.example.knopka.TestSupport.base64
import com.example.knopka.TestSupport.waitForText
import com.example.knopka.ui.state.ConnectionState
import com.example.knopka.vpn.KnopkaVpnService
import com.example.knopka.vpn.VpnConnectionState
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Startup check, deep links and the forced update, through MainActivity and KnopkaApp. */
@RunWith(RobolectricTestRunner::class)
class KnopkaAppTest : AppUiTest() {
    /**
     * Reads the AlarmManager shadow's scheduled alarms afresh at each call.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun autoUpdateOffOpensTheMainScreenAtOnce() {
        // An interval of 0 turns the startup check off, so the main screen is there right after
        // launch without waiting.
        store.saveUpdateSchedule("http://127.0.0.1:${TestSupport.closedPort()}/update", 0)
        TestSupport.launchApp()
        assertTrue(shown("Кнопка"))
        assertFalse(shown("Проверка обновления…"))
    }

    @Test
    fun autoUpdateOnChecksFirstAndAFailedFetchStillOpensTheMainScreen() {
        // A server that takes the connection but never answers keeps the check running.
        val silent = ServerSocket(0)
        store.saveUpdateSchedule("http://127.0.0.1:${silent.localPort}/update", 15)
        TestSupport.launchApp()
        assertTrue(shown("Проверка обновления…"))
        // Closing the listener lets the pending check end with no bundle, and the main screen must
        // still appear.
        silent.close()
        compose.waitForText("Кнопка")
        assertFalse(shown("Проверка обновления…"))
    }

    @Test
    fun startupFetchStoresTheBundleWithTheAppHeaders() {
        VpnConnectionState.publish(ConnectionState.ON)
        TestSupport.stubServer("""{"primary":$primary,"secondary":$secondary,"apps":"tele"}""").use { server ->
            store.saveUpdateSchedule(server.url("/update"), 15)
            TestSupport.launchApp()
            compose.waitUntil(10_000) { store.hasVpnConfig() }
            compose.waitForText("Кнопка")
            assertEquals(JSONObject(secondary).toString(2), store.loadSnapshot().secondaryJson)
            assertEquals("tele", store.loadSnapshot().allowedAppKeywords)
            // The request carries the store's app id in ai, the version in ver and primary in
            // channel.
            assertEquals(store.appId(), server.lastHeader("ai"))
            assertEquals("31", server.lastHeader("ver"))
            assertEquals("primary", server.lastHeader("channel"))
        }
    }

    @Test
    fun launchLinkInstallsThePrimaryConfigAndShowsTheNoticeForFourSeconds() {
        store.saveUpdateSchedule("http://127.0.0.1:${TestSupport.closedPort()}/update", 0)
        TestSupport.launchApp("knopka://f?${base64(primary)}")
        compose.waitForText("Конфигурация добавлена")
        assertEquals(JSONObject(primary).toString(2), store.loadSnapshot().primaryJson)
        // Installing a config from a link also pauses link updates.
        assertTrue(store.linkUpdatePaused())
        // 4_100 ms is just past the four seconds of the notice. The compose main clock is advanced
        // by hand, so no real time passes.
        compose.mainClock.advanceTimeBy(4_100)
        assertFalse(shown("Конфигурация добавлена"))
    }

    @Test
    fun secondaryNullLinkClearsItAndAMalformedLinkChangesNothing() {
        // Both configs are stored with an interval of 0, so no startup fetch can replace them.
        store.saveConfigs(primary, secondary, "", 0, "http://127.0.0.1:${TestSupport.closedPort()}/update").getOrThrow()
        TestSupport.launchApp("knopka://s?${base64("null")}")
        compose.waitUntil(5_000) { store.loadSnapshot().secondaryJson.isEmpty() }
        assertEquals(JSONObject(primary).toString(2), store.loadSnapshot().primaryJson)

        // This payload does not decode to a config, so the link is ignored: the main screen
        // appears, the primary is untouched and no notice is shown.
        TestSupport.launchApp("knopka://f?!!!!")
        compose.waitForText("Кнопка")
        assertEquals(JSONObject(primary).toString(2), store.loadSnapshot().primaryJson)
        assertFalse(shown("Конфигурация добавлена"))
    }

    @Test
    fun updateLinkWhileTheAppIsOpenFetchesTheBundleAndSavesItsUrl() {
        store.saveUpdateSchedule("http://127.0.0.1:${TestSupport.closedPort()}/update", 0)
        val app = TestSupport.launchApp()
        TestSupport.stubServer("""{"primary":$primary}""").use { server ->
            val link = Uri.parse("knopka://update?${base64(server.url("/bundle"))}")
            // As Android hands a new intent to the open activity (ActivityScenario keeps the intent it started).
            app.onActivity {
                // onNewIntent is reached by reflection because Activity declares it protected.
                ReflectionHelpers.callInstanceMethod<Unit>(
                    it,
                    "onNewIntent",
                    ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(context, MainActivity::class.java).setData(link)),
                )
            }
            // The update link saves its URL, sets the interval to 15 even though it was 0, and
            // fetches the bundle from that URL.
            compose.waitUntil(10_000) { store.loadSnapshot().updateUrl == server.url("/bundle") }
            assertEquals(15, store.loadSnapshot().updateIntervalMinutes)
            assertEquals(JSONObject(primary).toString(2), store.loadSnapshot().primaryJson)
            compose.waitForText("Конфигурация добавлена")
        }
    }

    @Test
    fun hardUpdateBlocksDisconnectsAndInstallsTheDownloadedApk() {
        // 100,000 bytes in a repeating pattern (toByte wraps 128 to -128), later compared byte for
        // byte with the saved file.
        val apk = ByteArray(100_000) { it.toByte() }
        // The outer server serves only the APK. The inner one serves a bundle pointing at the
        // outer server's /app.apk, where needUpdate 32 with forceUpdate true makes a hard update.
        TestSupport.stubServer(null, apk).use { server ->
            val bundle = File.createTempFile("bundle", ".json")
            bundle.writeText("""{"needUpdate":32,"update":"${server.url("/app.apk")}","forceUpdate":true}""")
            TestSupport.stubServer(bundle.readText()).use { updates ->
                store.saveUpdateSchedule(updates.url("/update"), 15)
                TestSupport.launchApp()
                compose.waitForText("Требуется обновление")
            }
            val application = context as Application
            // The hard update stops the VPN through the service's disconnect action and cancels
            // every refresh alarm.
            assertEquals(KnopkaVpnService.ACTION_DISCONNECT, shadowOf(application).nextStartedService.action)
            assertTrue(alarms().isEmpty())

            // Without install permission the system's unknown-sources screen opens.
            val sources = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            // Gives the unknown-sources intent a resolving activity. Install permission is not yet
            // granted, so the button opens that screen instead of downloading.
            shadowOf(context.packageManager).addResolveInfoForIntent(
                sources,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Sources" } },
            )
            compose.onNodeWithText("Обновить").performClick()
            compose.waitUntil(5_000) { shadowOf(application).peekNextStartedActivity() != null }
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(application).nextStartedActivity.action)

            // With install permission granted, the same button downloads the APK instead.
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("Обновить").performClick()
            // The download finishes on another thread and hands the APK over on the main looper.
            TestSupport.awaitMain { shadowOf(application).peekNextStartedActivity() != null }
            val install = shadowOf(application).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The download is saved as cacheDir/apk/knopka.apk, and the install intent carries the
            // APK MIME type.
            assertArrayEquals(apk, File(context.cacheDir, "apk/knopka.apk").readBytes())
        }
    }

    @Test
    fun softUpdateShowsOnlyWhileTheVpnIsOff() {
        // Acknowledging 20 first means 32 is not the first soft update seen, so it stays pending
        // instead of being acknowledged.
        store.acknowledgeNeedUpdate(20)
        TestSupport.stubServer("""{"needUpdate":32,"update":"http://127.0.0.1:1/app.apk"}""").use { server ->
            store.saveUpdateSchedule(server.url("/update"), 15)
            // While the VPN is ON the pending soft update is not shown; after OFF, a fresh launch
            // shows it.
            VpnConnectionState.publish(ConnectionState.ON)
            TestSupport.launchApp()
            compose.waitForText("Кнопка")
            assertFalse(shown("Требуется обновление"))

            VpnConnectionState.publish(ConnectionState.OFF)
            TestSupport.launchApp()
            compose.waitForText("Требуется обновление")
        }
    }
}
