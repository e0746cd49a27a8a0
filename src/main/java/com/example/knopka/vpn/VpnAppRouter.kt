/*
 * Turns a semicolon-separated keyword string into the installed package names the VPN should
 * route, matching keywords as case-insensitive substrings. An empty keyword list means full tunnel
 * and yields no packages.
 */
package com.example.knopka.vpn

import android.content.Context
import android.content.pm.PackageManager

object VpnAppRouter {

    /**
     * " chrome ; ;Telegram" gives ["chrome", "Telegram"]; blank pieces are dropped, so ";;" counts
     * as full tunnel.
     */
    fun parseKeywords(raw: String): List<String> =
        raw.split(';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    fun isFullTunnel(keywords: String): Boolean =
        parseKeywords(keywords).isEmpty()

    fun matches(packageName: String, keywords: List<String>): Boolean =
        keywords.any { packageName.contains(it, ignoreCase = true) }

    fun resolveAllowedPackages(
        context: Context,
        keywords: String,
        excludePackages: List<String> = emptyList(),
    ): List<String> {
        val parsed = parseKeywords(keywords)
        if (parsed.isEmpty()) return emptyList()

        val installed = context.packageManager
            .getInstalledPackages(PackageManager.MATCH_ALL)
            .map { it.packageName }

        return filterPackages(installed, parsed, excludePackages)
    }

    fun filterPackages(
        installedPackages: List<String>,
        keywords: List<String>,
        excludePackages: List<String> = emptyList(),
    ): List<String> {
        if (keywords.isEmpty()) return emptyList()
        val exclude = excludePackages.toSet()
        // Exclusions are applied before matching, and the result is sorted by name whatever the
        // installed order.
        return installedPackages
            .filter { it !in exclude }
            .filter { matches(it, keywords) }
            .sorted()
    }
}
