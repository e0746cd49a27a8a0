/*
 * Exercises the rules behind config updates. VpnConfigBundle.parse turns a bundle JSON into values
 * and clear flags. VpnSettingsStore.fetchAndUpdateConfigs fetches a bundle over HTTPS and reports
 * an outcome. The store's forced-update state follows needUpdate and forceUpdate, compared with
 * the launched version. UpdateDeepLink parses, decodes and applies knopka links. Within a test,
 * each call sees what the previous one saved, so the order of the assertions in fetchOutcomes and
 * forcedUpdateRules matters.
 */
package com.example.knopka.data

import com.example.knopka.TestSupport
import com.example.knopka.TestSupport.base64
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the config update, the deep links and the forced update rest on. */
@RunWith(RobolectricTestRunner::class)
class VpnConfigRulesTest {
    private val store = VpnSettingsStore(TestSupport.context)
    private val primary = TestSupport.xrayJson(1)

    /**
     * Each call starts a fresh server for the given bundle; null means the server has no bundle
     * file to serve. The call blocks until the store has fetched and saved the bundle, and only
     * the outcome is returned.
     */
    private fun fetch(bundle: String?, clearWhenEmpty: Boolean = true): ConfigUpdateOutcome =
        TestSupport.stubServer(bundle).use { server ->
            runBlocking { store.fetchAndUpdateConfigs(server.url("/update"), clearWhenEmpty).outcome }
        }

    @Test
    fun bundleParsingTellsKeepFromClear() {
        // Worked example of lenient parsing: a negative preferPrimaryAfterSecondaryMin becomes 0,
        // the string "2" becomes 2, 7.9 truncates to 7, the APK URL is trimmed, and "TRUE" counts
        // as true. A null or blank field means clear, while an absent field means keep.
        val parsed = VpnConfigBundle.parse(
            """ {"primary":{"a":1},"secondary":null,"apps":"  ","preferPrimaryAfterSecondaryMin":-5,
                "updateIntervalMin":"2","needUpdate":7.9,"update":" http://x/a.apk ","forceUpdate":"TRUE"} """,
        )
        assertEquals("""{"a":1}""", parsed.primary)
        assertTrue(parsed.clearSecondary && parsed.clearApps && !parsed.clearPrimary)
        assertEquals(0, parsed.preferPrimaryAfterSecondaryMin)
        assertEquals(2, parsed.updateIntervalMin)
        assertEquals(7, parsed.needUpdate)
        assertEquals("http://x/a.apk", parsed.apkUrl)
        assertTrue(parsed.forceUpdate && parsed.hasAny && parsed.hasAppUpdate)

        // An empty object or a number counts as a clear, so nothing is left to apply and hasAny is
        // false. A non-numeric needUpdate and a numeric update field yield no app update.
        val clears = VpnConfigBundle.parse("""{"primary":{},"secondary":5,"needUpdate":"x","update":7}""")
        assertTrue(clears.clearPrimary && clears.clearSecondary && !clears.hasAny)
        assertFalse(clears.hasAppUpdate)
        // A top-level array is not a bundle: it throws rather than giving an empty parse.
        assertThrows(JSONException::class.java) { VpnConfigBundle.parse("[1]") }
    }

    @Test
    fun fetchOutcomes() {
        assertEquals(ConfigUpdateOutcome.UPDATED, fetch("""{"primary":$primary,"apps":"tele"}"""))
        // Same primary as the call before and apps left out, so nothing changes and the outcome is
        // UNCHANGED. Leaving apps out therefore keeps the stored keywords rather than clearing
        // them.
        assertEquals(ConfigUpdateOutcome.UNCHANGED, fetch("""{"primary":$primary}"""))
        // Only the interval differs, and that alone counts as UPDATED.
        assertEquals(ConfigUpdateOutcome.UPDATED, fetch("""{"primary":$primary,"updateIntervalMin":30}"""))
        assertEquals(30, store.loadSnapshot().updateIntervalMinutes)
        // A missing bundle, a non-JSON body and a primary that is not JSON all give FAILED. The
        // check that follows shows a failed fetch leaves the saved primary as it was.
        assertEquals(ConfigUpdateOutcome.FAILED, fetch(null))
        assertEquals(ConfigUpdateOutcome.FAILED, fetch("not json"))
        assertEquals(ConfigUpdateOutcome.FAILED, fetch("""{"primary":"not json"}"""))
        assertEquals(JSONObject(primary).toString(2), store.loadSnapshot().primaryJson)
        // A bundle without VPN fields clears the stored configs only when asked to.
        assertEquals(ConfigUpdateOutcome.UNCHANGED, fetch("{}", clearWhenEmpty = false))
        assertTrue(store.hasVpnConfig())
        // With clearWhenEmpty at its default of true, the empty bundle wipes the configs and the
        // apps keywords. A second empty bundle then has nothing left to clear, so it is UNCHANGED.
        assertEquals(ConfigUpdateOutcome.UPDATED, fetch("{}"))
        assertFalse(store.hasVpnConfig())
        assertEquals("", store.loadSnapshot().allowedAppKeywords)
        assertEquals(ConfigUpdateOutcome.UNCHANGED, fetch("{}"))
    }

    @Test
    fun forcedUpdateRules() {
        // Records 31 as the launched version; needUpdate values above it ask for an update.
        store.onAppVersionLaunched(31)
        // A soft update seen for the first time is acknowledged, so it does not block.
        fetch("""{"needUpdate":32,"update":"http://127.0.0.1:1/a.apk"}""")
        assertFalse(store.pendingForceUpdate())
        assertFalse(store.pendingHardForceUpdate())
        // Once 32 has been acknowledged on first sight, the higher 33 is left pending and blocks.
        fetch("""{"needUpdate":33,"update":"http://127.0.0.1:1/a.apk"}""")
        assertTrue(store.pendingForceUpdate())
        // Without an APK link nothing can be installed, so nothing blocks.
        fetch("""{"needUpdate":33}""")
        assertFalse(store.pendingForceUpdate())
        // forceUpdate true makes the request hard. In that case only pendingHardForceUpdate is
        // true, and the soft flag reads false.
        fetch("""{"needUpdate":34,"update":"http://127.0.0.1:1/a.apk","forceUpdate":true}""")
        assertTrue(store.pendingHardForceUpdate())
        assertFalse(store.pendingForceUpdate())
        // Launching version 34 meets the request, so the hard block lifts.
        store.onAppVersionLaunched(34)
        assertFalse(store.pendingHardForceUpdate())
        // needUpdate 0 asks for nothing. Relaunching the older 31 afterwards therefore does not
        // bring back the block from 34.
        fetch("""{"needUpdate":0}""")
        store.onAppVersionLaunched(31)
        assertFalse(store.pendingHardForceUpdate())
    }

    @Test
    fun deepLinkParsingAndBase64Forms() {
        assertTrue(UpdateDeepLink.parse("KNOPKA:f?abc") is UpdateDeepLink.Link.Primary)
        assertTrue(UpdateDeepLink.parse("knopka:///S?abc") is UpdateDeepLink.Link.Secondary)
        assertTrue(UpdateDeepLink.parse("knopka://update?abc") is UpdateDeepLink.Link.Update)
        assertNull(UpdateDeepLink.parse("knopka://x?abc"))
        assertNull(UpdateDeepLink.parse("https://f?abc"))
        // findLink pulls the link out of the surrounding text and stops before the closing
        // parenthesis and period.
        assertEquals("knopka://f?YQ", UpdateDeepLink.findLink("Ключ: knopka://f?YQ)."))
        assertNull(UpdateDeepLink.findLink("no link"))

        val json = """{"k":"a?b>c"}"""
        val standard = base64(json)
        // This is the URL-safe alphabet with the padding trimmed. decodeConfig accepts it, the
        // standard form, and the form with padding written as %3D. Each time it returns the JSON
        // pretty-printed with an indent of 2.
        val urlSafe = standard.replace('+', '-').replace('/', '_').trimEnd('=')
        assertEquals(JSONObject(json).toString(2), UpdateDeepLink.decodeConfig(standard))
        assertEquals(JSONObject(json).toString(2), UpdateDeepLink.decodeConfig(urlSafe))
        assertEquals(JSONObject(json).toString(2), UpdateDeepLink.decodeConfig(standard.replace("=", "%3D")))
        // Base64 that does not decode to JSON gives null rather than throwing.
        assertNull(UpdateDeepLink.decodeConfig("QUJDR"))
        assertNull(UpdateDeepLink.decodeConfig(base64("not json")))
        // A JSON null, even with spaces around it, is recognised on its own; applying it clears a
        // channel, as the next test shows.
        assertTrue(UpdateDeepLink.isJsonNull(base64(" null ")))

        assertEquals("https://h/u", UpdateDeepLink.decodeUpdateUrl(base64("knopka://h/u")))
        assertNull(UpdateDeepLink.decodeUpdateUrl(base64(" http://h/u ")))
        assertNull(UpdateDeepLink.decodeUpdateUrl(base64("ftp://h/u")))
    }

    @Test
    fun channelLinksSaveAndClearThroughTheStore() {
        runBlocking {
            // An s link goes through the store like a fetch. The same config saved twice is
            // UNCHANGED the second time, and a null config clears the secondary once. An update
            // link carrying an ftp URL gives FAILED.
            assertEquals(ConfigUpdateOutcome.UPDATED, UpdateDeepLink.apply(store, "knopka://s?${base64(primary)}").outcome)
            assertEquals(ConfigUpdateOutcome.UNCHANGED, UpdateDeepLink.apply(store, "knopka://s?${base64(primary)}").outcome)
            assertEquals(ConfigUpdateOutcome.UPDATED, UpdateDeepLink.apply(store, "knopka://s?${base64("null")}").outcome)
            assertEquals(ConfigUpdateOutcome.UNCHANGED, UpdateDeepLink.apply(store, "knopka://s?${base64("null")}").outcome)
            assertEquals(ConfigUpdateOutcome.FAILED, UpdateDeepLink.apply(store, "knopka://update?${base64("ftp://h")}").outcome)
        }
        // Only the secondary was ever set, and it was then cleared, so no VPN config remains.
        assertFalse(store.hasVpnConfig())
    }
}
