/*
 * Checks the alarm-driven config refresh. VpnConfigAutoUpdate.start reads the schedule saved in
 * VpnSettingsStore and sets one AlarmManager alarm. Firing that alarm fetches the bundle from the
 * saved URL, stores it, calls the callback set with setOnConfigFetched, and then sets the next
 * alarm. Other tests cover an interval of zero, stop cancelling the alarm, and the link-update
 * pause that makes onAlarm fetch nothing. tearDown clears the callback after each test.
 */
package com.example.knopka.data

import android.app.AlarmManager
import android.os.SystemClock
import com.example.knopka.TestSupport
import com.example.knopka.TestSupport.awaitMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnConfigAutoUpdateTest {
    private val context = TestSupport.context
    private val store = VpnSettingsStore(context)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val primary = TestSupport.xrayJson(1)

    /**
     * The callback lives on the VpnConfigAutoUpdate object, not on the test instance, so resetting
     * it to null stops one test's counter lambda from being called in later tests.
     */
    @After
    fun tearDown() = VpnConfigAutoUpdate.setOnConfigFetched(null)

    @Test
    fun alarmFetchesTheBundleCallsBackAndSchedulesTheNext() {
        TestSupport.stubServer("""{"primary":$primary}""").use { server ->
            store.saveUpdateSchedule(server.url("/update"), 15)
            var fetched = 0
            VpnConfigAutoUpdate.setOnConfigFetched { fetched++ }
            VpnConfigAutoUpdate.start(context)
            val alarm = alarms.scheduledAlarms.single()
            // The alarm is due 15 minutes from now on the elapsed-realtime clock: 15 * 60_000 =
            // 900_000 ms added to elapsedRealtime.
            assertEquals(SystemClock.elapsedRealtime() + 15 * 60_000L, alarm.triggerAtTime)

            // The alarm's broadcast reaches VpnConfigUpdateReceiver, as the system delivers it.
            alarms.fireAlarm(alarm)
            awaitMain { fetched == 1 }
            assertEquals(JSONObject(primary).toString(2), store.loadSnapshot().primaryJson)
            // The follow-up alarm may be set after the callback has run, so the main looper is run
            // until exactly one alarm is scheduled again.
            awaitMain { alarms.scheduledAlarms.size == 1 }
        }
    }

    @Test
    fun intervalZeroSchedulesNoneAndStopCancels() {
        store.saveUpdateSchedule("http://127.0.0.1:1/update", 15)
        VpnConfigAutoUpdate.start(context)
        assertEquals(1, alarms.scheduledAlarms.size)
        VpnConfigAutoUpdate.stop(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        store.saveUpdateSchedule("http://127.0.0.1:1/update", 0)
        VpnConfigAutoUpdate.restart(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun pausedLinkUpdatesFetchNothingButStillFinish() {
        TestSupport.stubServer("""{"primary":$primary}""").use { server ->
            store.saveUpdateSchedule(server.url("/update"), 15)
            store.pauseLinkUpdate(VpnSettingsStore.CHANNEL_LINK_UPDATE_PAUSE_MS)
            var done = 0
            // onAlarm is called directly instead of firing an alarm. Its completion lambda must
            // still run exactly once, even though the pause skips the fetch.
            VpnConfigAutoUpdate.onAlarm(context) { done++ }
            awaitMain { done == 1 }
            assertFalse(store.hasVpnConfig())
            // No request reached the server, so it has recorded no ver header.
            assertEquals(null, server.lastHeader("ver"))
        }
    }
}
