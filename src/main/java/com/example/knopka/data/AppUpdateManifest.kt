/*
 * Turns a JSON manifest body into Parsed, reading each field leniently. A field that is missing,
 * null or of the wrong type becomes null or false instead of raising an error. Only text that is
 * not a JSON object throws, from the JSONObject constructor.
 */
package com.example.knopka.data

import org.json.JSONObject

/** Парсинг manifest: { "update": "url", "needUpdate": N, "forceUpdate": B }. */
object AppUpdateManifest {
    data class Parsed(
        val needUpdate: Int?,
        val apkUrl: String?,
        val forceUpdate: Boolean = false,
    ) {
        /**
         * False when no field was usable, for example for "{}".
         */
        val hasAny: Boolean get() = needUpdate != null || apkUrl != null || forceUpdate
    }

    fun parse(body: String): Parsed {
        val root = JSONObject(body.trim())
        return Parsed(
            needUpdate = extractNeedUpdate(root),
            apkUrl = extractString(root, "update"),
            forceUpdate = extractBoolean(root, "forceUpdate"),
        )
    }

    private fun extractString(root: JSONObject, key: String): String? {
        if (!root.has(key) || root.isNull(key)) return null
        // A numeric URL value is ignored, and a whitespace-only string becomes null.
        return when (val raw = root.get(key)) {
            is String -> raw.trim().takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    private fun extractBoolean(root: JSONObject, key: String): Boolean {
        if (!root.has(key) || root.isNull(key)) return false
        // Example: true, 1, "1" and " TRUE " give true, while 0, "yes" and an array give false.
        return when (val raw = root.get(key)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.trim().equals("true", ignoreCase = true) || raw.trim() == "1"
            else -> false
        }
    }

    private fun extractNeedUpdate(root: JSONObject): Int? {
        if (!root.has("needUpdate") || root.isNull("needUpdate")) return null
        // Example: 5.9 becomes 5 and -3 becomes 0, while the string "5.9" or "abc" gives null.
        return when (val raw = root.get("needUpdate")) {
            is Number -> raw.toInt().coerceAtLeast(0)
            is String -> raw.trim().toIntOrNull()?.coerceAtLeast(0)
            else -> null
        }
    }
}
