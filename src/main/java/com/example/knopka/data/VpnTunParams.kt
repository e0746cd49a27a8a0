/*
 * Builds the TUN settings by parsing the Xray JSON directly and delegating tunnel JSON parsing to
 * KnopkaTunnelConfig. resolve only succeeds when every required key exists. The caller's allowed
 * app keywords pass through unchanged.
 */
package com.example.knopka.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Effective TUN parameters.
 * MTU, address and DNS servers come from the Xray JSON; routes, session name, metering and
 * excluded packages come from tunnel.json.
 */
data class VpnTunParams(
    val mtu: Int,
    val address: String,
    val prefixLength: Int,
    val dnsServers: List<String>,
    val routes: List<KnopkaTunnelConfig.Route>,
    val sessionName: String,
    val metered: Boolean,
    val excludePackages: List<String>,
    val allowedAppKeywords: String,
) {
    companion object {
        fun resolve(
            xrayJson: String,
            tunnelJson: String,
            appPackage: String,
            allowedAppKeywords: String,
        ): VpnTunParams {
            // Malformed JSON or any missing key below throws JSONException instead of falling back
            // to defaults.
            val xrayRoot = JSONObject(xrayJson)
            val tunSettings = findTunInbound(xrayRoot).getJSONObject("settings")
            val tunnel = KnopkaTunnelConfig.fromJson(tunnelJson, appPackage)
            // inet4_address is required, and parseCidr's result is split into the address and the
            // prefix length.
            val (address, prefix) = parseCidr(tunSettings.getString("inet4_address"))

            return VpnTunParams(
                mtu = tunSettings.getInt("MTU"),
                address = address,
                prefixLength = prefix,
                dnsServers = parseDnsServers(xrayRoot),
                routes = tunnel.routes,
                sessionName = tunnel.sessionName,
                metered = tunnel.metered,
                excludePackages = tunnel.excludePackages,
                allowedAppKeywords = allowedAppKeywords,
            )
        }

        /**
         * Scans inbounds in order and returns the first one whose protocol is tun. Each inbound
         * checked before that match must have a protocol string.
         */
        private fun findTunInbound(root: JSONObject): JSONObject {
            val inbounds = root.getJSONArray("inbounds")
            for (index in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(index)
                if (inbound.getString("protocol") == "tun") return inbound
            }
            // Throws IllegalStateException, so resolve fails rather than building parameters
            // without a TUN inbound.
            error("Missing tun inbound in VPN config")
        }

        private fun parseDnsServers(root: JSONObject): List<String> {
            val servers = root.getJSONObject("dns").getJSONArray("servers")
            return buildList(servers.length()) {
                for (index in 0 until servers.length()) {
                    val item = servers.get(index)
                    add(
                        when (item) {
                            is String -> item
                            is JSONObject -> item.getString("address")
                            else -> item.toString()
                        }
                    )
                }
            }
        }
    }
}
