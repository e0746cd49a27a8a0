package com.example.knopka.data

/**
 * Defaults describe a fresh install: no configs yet, default update URL, 15-minute interval.
 */
data class VpnSettingsSnapshot(
    val updateUrl: String = "https://vpn-updates.example/update",
    val updateIntervalMinutes: Int = 15,
    val allowedAppKeywords: String = "",
    val primaryJson: String = "",
    val secondaryJson: String = "",
    val tunnelJson: String = DefaultKnopkaTunnelConfig.JSON,
    val preferPrimaryAfterSecondaryMin: Int = 30,
) {
    /**
     * True when either slot has JSON; whitespace-only strings count as absent.
     */
    val hasVpnConfig: Boolean
        get() = primaryJson.isNotBlank() || secondaryJson.isNotBlank()
}
