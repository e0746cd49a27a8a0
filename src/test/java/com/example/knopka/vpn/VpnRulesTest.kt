/*
 * Checks the pure rules behind the service without starting it. These are how TUN parameters come
 * from an Xray config and a tunnel config, how tunnel JSON and CIDR strings are parsed, how
 * session signals map to a connection state, and how app keywords select packages. Robolectric
 * runs the tests because the parsing uses org.json, which Android supplies.
 */
package com.example.knopka.vpn

import com.example.knopka.data.DefaultKnopkaTunnelConfig
import com.example.knopka.data.KnopkaTunnelConfig
import com.example.knopka.data.VpnTunParams
import com.example.knopka.data.parseCidr
import com.example.knopka.ui.state.ConnectionState
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnRulesTest {
    /**
     * Builds the smallest Xray JSON that resolve reads: an inbounds array and a dns block with one
     * server, unless a test passes another.
     */
    private fun xray(inbounds: String, dns: String = """{"servers":["10.0.0.2"]}""") =
        """{"inbounds":$inbounds,"dns":$dns}"""

    @Test
    fun tunParamsComeFromTheFirstTunInboundAndTheDnsForms() {
        // The arguments are the Xray JSON, the tunnel JSON, the app's own package and the app
        // keywords.
        val params = VpnTunParams.resolve(
            xray(
                """[{"protocol":"socks","settings":{}},
                   {"protocol":"tun","settings":{"MTU":1500,"inet4_address":"172.19.0.1/28"}},
                   {"protocol":"tun","settings":{"MTU":9000,"inet4_address":"10.9.9.9/8"}}]""",
                """{"servers":["10.0.0.2",{"address":"10.0.0.3","port":53},7]}""",
            ),
            DefaultKnopkaTunnelConfig.JSON,
            "com.example.knopka",
            "tel",
        )
        assertEquals(1500, params.mtu)
        assertEquals("172.19.0.1", params.address)
        assertEquals(28, params.prefixLength)
        // DNS entries are accepted in three forms: as strings, as objects whose address is taken
        // and port dropped, and as a bare number turned into its text.
        assertEquals(listOf("10.0.0.2", "10.0.0.3", "7"), params.dnsServers)
        // Routes, session name and exclusions come from the default tunnel config, whose exclusion
        // resolves to the own package that was passed in.
        assertEquals(listOf(KnopkaTunnelConfig.Route("0.0.0.0", 0)), params.routes)
        assertEquals("Knopka", params.sessionName)
        assertEquals(listOf("com.example.knopka"), params.excludePackages)
        // Keywords pass through unchanged.
        assertEquals("tel", params.allowedAppKeywords)
    }

    @Test
    fun tunParamsRejectAConfigWithoutTunInboundOrDns() {
        // A config with no tun inbound throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            VpnTunParams.resolve(xray("""[{"protocol":"socks","settings":{}}]"""), DefaultKnopkaTunnelConfig.JSON, "p", "")
        }
        // A dns block without servers throws JSONException.
        assertThrows(JSONException::class.java) {
            VpnTunParams.resolve(
                xray("""[{"protocol":"tun","settings":{"MTU":1500,"inet4_address":"10.0.0.1/30"}}]""", "{}"),
                DefaultKnopkaTunnelConfig.JSON,
                "p",
                "",
            )
        }
    }

    @Test
    fun tunnelConfigReadsRoutesMeteringAndSelfExclusion() {
        val config = KnopkaTunnelConfig.fromJson(
            """{"routes":["10.0.0.0/8"," 192.168.1.1 "],"sessionName":"S","metered":true,
               "excludePackages":["@self","org.other"]}""",
            "com.example.knopka",
        )
        // Route entries are trimmed, and an IPv4 address without a prefix becomes a /32 host
        // route.
        assertEquals(
            listOf(KnopkaTunnelConfig.Route("10.0.0.0", 8), KnopkaTunnelConfig.Route("192.168.1.1", 32)),
            config.routes,
        )
        assertEquals("S", config.sessionName)
        assertEquals(true, config.metered)
        // "@self" is replaced by the own package passed to fromJson; other names keep their order.
        assertEquals(listOf("com.example.knopka", "org.other"), config.excludePackages)
        // A missing excludePackages gives an empty list, while missing routes throws on the next
        // line, so routes is required.
        assertEquals(emptyList<String>(), KnopkaTunnelConfig.fromJson("""{"routes":[]}""", "p").excludePackages)
        assertThrows(JSONException::class.java) { KnopkaTunnelConfig.fromJson("{}", "p") }
    }

    @Test
    fun cidrGivesAddressAndPrefix() {
        assertEquals(KnopkaTunnelConfig.Route("10.0.0.1", 30), parseCidr("10.0.0.1/30"))
        // An IPv6 address without a prefix gets 128.
        assertEquals(KnopkaTunnelConfig.Route("fd00::1", 128), parseCidr("fd00::1"))
        // A non-numeric prefix throws rather than falling back to a default.
        assertThrows(NumberFormatException::class.java) { parseCidr("10.0.0.1/x") }
    }

    @Test
    fun connectionStateFollowsTheSessionSignals() {
        // The defaults describe an enabled session with internet and nothing in progress, so each
        // case names only the signals it changes.
        fun map(enabled: Boolean = true, connecting: Boolean = false, up: Boolean = false, waiting: Boolean = false, internet: Boolean = true) =
            ConnectionStateMapper.map(enabled, connecting, up, waiting, internet)
        // Disabled wins even when connecting and up are both set.
        assertEquals(ConnectionState.OFF, map(enabled = false, connecting = true, up = true))
        assertEquals(ConnectionState.CONNECTING, map(connecting = true))
        assertEquals(ConnectionState.CONNECTING, map(waiting = true))
        // A tunnel that is up but has no internet still shows CONNECTING.
        assertEquals(ConnectionState.CONNECTING, map(up = true, internet = false))
        assertEquals(ConnectionState.ON, map(up = true))
        // Enabled but neither connecting, waiting nor up gives OFF.
        assertEquals(ConnectionState.OFF, map())
    }

    @Test
    fun appRouterMatchesKeywordsCaseInsensitivelyWithoutExcluded() {
        val installed = listOf("org.telegram.messenger", "com.google.YouTube", "com.example.knopka", "org.mail")
        assertEquals(
            listOf("com.google.YouTube", "org.telegram.messenger"),
            VpnAppRouter.filterPackages(installed, VpnAppRouter.parseKeywords(" tele; ;youtube;knopka"), listOf("com.example.knopka")),
        )
        // An empty keyword list selects no packages.
        assertEquals(emptyList<String>(), VpnAppRouter.filterPackages(installed, emptyList()))
        // A keyword string made only of separators and blanks means a full tunnel.
        assertEquals(true, VpnAppRouter.isFullTunnel(" ; "))
    }
}
