/*
 * Holds one read of the VPN settings. Any field that is not supplied falls back to its declared
 * default.
 */
package com.example.knopka.data

data class VpnSettingsSnapshot(
    val updateUrl: String = "https://vpn-updates.example/update",
    val updateIntervalMinutes: Int = VpnSettingsStore.DEFAULT_UPDATE_INTERVAL_MIN,
    val allowedAppKeywords: String = "",
    val primaryJson: String = "",
    val secondaryJson: String = "",
    val tunnelJson: String = DefaultKnopkaTunnelConfig.JSON,
    val preferPrimaryAfterSecondaryMin: Int = VpnSettingsStore.DEFAULT_PREFER_PRIMARY_AFTER_SECONDARY_MIN,
) {
    /**
     * True when either primary or secondary JSON has non-whitespace text. The tunnel JSON never
     * counts toward this.
     */
    val hasVpnConfig: Boolean
        get() = primaryJson.isNotBlank() || secondaryJson.isNotBlank()
}
