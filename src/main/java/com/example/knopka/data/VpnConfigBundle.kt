/*
 * Turns one JSON response body into config strings for the primary, secondary and apps slots, plus
 * optional integer settings and app-update fields. parse reads each slot through extractConfig,
 * which separates an absent key (null value, clear false, so the app keeps what it has) from a key
 * whose value is null, empty or unusable (null value, clear true). Integer settings go through
 * extractOptionalInt, and the update fields come from AppUpdateManifest.parse on the same raw
 * body. Malformed JSON makes the JSONObject constructor throw out of parse.
 */
package com.example.knopka.data

import org.json.JSONObject

/**
 * Разбор одного JSON с конфигами VPN (корень: primary / secondary / apps).
 */
object VpnConfigBundle {
    /**
     * When clear is true, value is null in every case extractConfig builds.
     */
    private data class ConfigField(
        val value: String?,
        val clear: Boolean,
    )

    /**
     * @param clearPrimary / [clearSecondary] / [clearApps] — ключ есть в JSON, но значение null/пусто → сбросить в приложении.
     */
    data class Parsed(
        val primary: String?,
        val secondary: String?,
        val apps: String?,
        val clearPrimary: Boolean = false,
        val clearSecondary: Boolean = false,
        val clearApps: Boolean = false,
        val preferPrimaryAfterSecondaryMin: Int? = null,
        val updateIntervalMin: Int? = null,
        val needUpdate: Int? = null,
        val apkUrl: String? = null,
        val forceUpdate: Boolean = false,
    ) {
        /**
         * Looks only at the values, so a bundle that only clears slots reports false here.
         */
        val hasAny: Boolean get() = primary != null || secondary != null || apps != null
        val hasAppUpdate: Boolean get() = needUpdate != null || apkUrl != null || forceUpdate
    }

    fun parse(body: String): Parsed {
        val root = JSONObject(body.trim())
        val updateMeta = AppUpdateManifest.parse(body)
        val pr = extractConfig(root, "primary")
        val se = extractConfig(root, "secondary")
        val ap = extractConfig(root, "apps")
        return Parsed(
            primary = pr.value,
            secondary = se.value,
            apps = ap.value,
            clearPrimary = pr.clear,
            clearSecondary = se.clear,
            clearApps = ap.clear,
            preferPrimaryAfterSecondaryMin = extractOptionalInt(root, "preferPrimaryAfterSecondaryMin"),
            updateIntervalMin = extractOptionalInt(root, "updateIntervalMin"),
            needUpdate = updateMeta.needUpdate,
            apkUrl = updateMeta.apkUrl,
            forceUpdate = updateMeta.forceUpdate,
        )
    }

    private fun extractConfig(root: JSONObject, key: String): ConfigField {
        if (!root.has(key)) return ConfigField(null, false)
        if (root.isNull(key)) return ConfigField(null, true)
        // Numbers, booleans and arrays fall into the else branch and clear the slot, just as an
        // explicit null does.
        return when (val v = root.get(key)) {
            is JSONObject -> {
                // A non-empty object is re-serialized with toString, which gives compact JSON, not
                // the input's own formatting.
                if (v.length() == 0) ConfigField(null, true) else ConfigField(v.toString(), false)
            }
            is String -> {
                val t = v.trim()
                // A blank string such as "   " clears the slot; any other string is stored
                // trimmed.
                if (t.isEmpty()) ConfigField(null, true) else ConfigField(t, false)
            }
            else -> ConfigField(null, true)
        }
    }

    private fun extractOptionalInt(root: JSONObject, key: String): Int? {
        if (!root.has(key) || root.isNull(key)) return null
        // Numbers are truncated by toInt, so 2.7 gives 2; a string like " 12 " gives 12, and a
        // non-numeric string gives null.
        val n = when (val v = root.get(key)) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: return null
            else -> return null
        }
        // Negatives are clamped, so -5 becomes 0.
        return n.coerceAtLeast(0)
    }
}
