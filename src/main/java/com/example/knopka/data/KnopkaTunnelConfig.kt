package com.example.knopka.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * tunnel.json: routes, session name, metering and packages kept out of the tunnel
 * ("@self" stands for the app's own package). See [DefaultKnopkaTunnelConfig].
 */
data class KnopkaTunnelConfig(
    val routes: List<Route>,
    val sessionName: String,
    val metered: Boolean,
    val excludePackages: List<String>,
) {
    data class Route(val address: String, val prefixLength: Int)

    companion object {
        private const val SELF_PACKAGE = "@self"

        fun fromJson(json: String, appPackage: String): KnopkaTunnelConfig {
            val root = JSONObject(json)
            val routes = root.getJSONArray("routes")
            return KnopkaTunnelConfig(
                routes = strings(routes).map { parseCidr(it) },
                sessionName = root.optString("sessionName", "Knopka"),
                metered = root.optBoolean("metered", false),
                excludePackages = strings(root.optJSONArray("excludePackages") ?: JSONArray())
                    .map { if (it == SELF_PACKAGE) appPackage else it },
            )
        }

        private fun strings(array: JSONArray): List<String> =
            List(array.length()) { array.getString(it).trim() }
    }
}

/** "10.0.0.1/30" gives 10.0.0.1 and 30; an address without a prefix is a single host. */
fun parseCidr(cidr: String): KnopkaTunnelConfig.Route {
    val address = cidr.substringBefore('/').trim()
    val prefix = cidr.substringAfter('/', "").trim()
    val hostPrefix = if (':' in address) 128 else 32
    return KnopkaTunnelConfig.Route(address, if (prefix.isEmpty()) hostPrefix else prefix.toInt())
}
