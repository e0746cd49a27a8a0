/*
 * Covers the settings and logs screens. setUp stores a primary, the keywords tele, a 15-minute
 * interval and a URL on a closed port, then pauses link updates and resets VpnSessionLog to empty
 * and not verbose. The settings tests open the screen by clicking the text Кнопка, edit the JSON
 * fields and check what Save writes to VpnSettingsStore and to the alarm schedule. The logs test
 * opens the logs from the swipe-up menu and runs its copy, share, verbose and clear actions.
 */
package com.example.knopka.ui

import android.app.AlarmManager
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.example.knopka.TestSupport
import com.example.knopka.TestSupport.waitForText
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.vpn.VpnSessionLog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndLogsTest : AppUiTest() {
    /**
     * Nothing listens on this port, so any update request to it fails.
     */
    private val url = "http://127.0.0.1:${TestSupport.closedPort()}/update"

    @Before
    fun setUp() {
        store.saveConfigs(primary, "", "tele", 15, url).getOrThrow()
        store.pauseLinkUpdate(VpnSettingsStore.CHANNEL_LINK_UPDATE_PAUSE_MS)
        VpnSessionLog.clear()
        VpnSessionLog.setVerbose(false)
    }

    /**
     * Finds the editable JSON field by its label.
     */
    private fun jsonField(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Clicking the text Кнопка on the main screen opens the settings screen.
     */
    private fun openSettings() {
        TestSupport.launchApp()
        compose.waitForText("Кнопка")
        compose.onNodeWithText("Кнопка").performClick()
        compose.waitForText("Настройки VPN")
    }

    @Test
    fun settingsShowTheStoreAndSaveValidJson() {
        openSettings()
        // Editing a config by hand turns auto-update off: the label changes at once, and after
        // saving the stored interval is 0.
        assertTrue(shown("tele") && shown(url) && shown("Включено"))
        jsonField("Secondary").performTextReplacement("""{"outbounds":[]}""")
        assertTrue(shown("Выключено"))
        compose.onNodeWithText("Сохранить").performClick()
        assertTrue(shown("Сохранено"))
        assertEquals(JSONObject("""{"outbounds":[]}""").toString(2), store.loadSnapshot().secondaryJson)
        assertEquals(0, store.loadSnapshot().updateIntervalMinutes)
        // 2_100 ms of compose clock takes the saved confirmation away and brings back the button
        // text.
        compose.mainClock.advanceTimeBy(2_100)
        assertTrue(shown("Сохранить"))
    }

    @Test
    fun brokenSecondaryJsonStoresNothingAndShowsTheErrorUnderIt() {
        openSettings()
        jsonField("Secondary").performTextReplacement("{broken")
        compose.onNodeWithText("Сохранить").performClick()
        assertTrue(shown("Ошибка"))
        // Only the field holding broken JSON carries the Error semantics key. The stored secondary
        // and interval stay as setUp left them.
        jsonField("Secondary").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        jsonField("Primary").assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Error))
        assertEquals("", store.loadSnapshot().secondaryJson)
        assertEquals(15, store.loadSnapshot().updateIntervalMinutes)
    }

    @Test
    fun autoUpdateSelectSavesAndRestartsTheScheduleAndBackReturns() {
        // Auto-update starts off, so choosing the on option saves an interval of 15 and schedules
        // exactly one alarm.
        store.saveUpdateSchedule(url, 0)
        openSettings()
        compose.onNodeWithContentDescription("Автообновление").performClick()
        compose.onNodeWithText("Включено").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals(15, store.loadSnapshot().updateIntervalMinutes)
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // Both the on-screen back arrow and the system back leave the settings screen.
        compose.onNodeWithContentDescription("Назад").performClick()
        assertFalse(shown("Настройки VPN"))
        compose.onNodeWithText("Кнопка").performClick()
        compose.waitForText("Настройки VPN")
        TestSupport.pressBack()
        assertFalse(shown("Настройки VPN"))
    }

    @Test
    fun logsShowTheLinesAndTheMenuCopiesSharesSwitchesAndClears() {
        VpnSessionLog.log("Connected (PRIMARY)")
        VpnSessionLog.log("Probe OK PRIMARY")
        val text = VpnSessionLog.entries.value.joinToString("\n")
        TestSupport.launchApp()
        // A 300 px swipe up from 5 px above the bottom edge opens the menu.
        compose.onRoot().performTouchInput { swipe(Offset(centerX, bottom - 5f), Offset(centerX, bottom - 305f)) }
        compose.onNodeWithText("Логи").performClick()
        compose.onNode(hasText("Probe OK PRIMARY", substring = true)).assertExists()
        // onNode requires exactly one match, so the menu button must be the only clickable node
        // besides the back arrow.
        val menu = compose.onNode(hasClickAction() and !hasContentDescription("Назад"))

        menu.performClick()
        compose.onNodeWithText("Скопировать").performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // Copy puts every log line on the clipboard, joined by newlines as in text.
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())

        menu.performClick()
        compose.onNodeWithText("Поделиться").performClick()
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The suppression covers the deprecated getParcelableExtra overload. The chooser wraps a
        // send intent whose text is that same log.
        @Suppress("DEPRECATION")
        assertEquals(text, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        menu.performClick()
        compose.onNodeWithText("Полные").performClick()
        // The full-log option switches verbose logging on.
        assertTrue(VpnSessionLog.verbose.value)

        menu.performClick()
        compose.onNodeWithText("Очистить").performClick()
        assertTrue(VpnSessionLog.entries.value.isEmpty())
        menu.performClick()
        // Once the log is cleared, Copy is disabled.
        compose.onNodeWithText("Скопировать").assertIsNotEnabled()
    }
}
