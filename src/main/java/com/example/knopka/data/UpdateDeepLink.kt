/*
 * Recognizes knopka deep links, sorts them into one of three kinds and decodes their
 * percent-encoded base64 payloads before applying them to a VpnSettingsStore. linkFrom,
 * consumeIntent and findLink only extract a raw link string that parse accepts. apply parses that
 * string again and routes it: Primary and Secondary either clear or save a channel, and Update
 * goes through decodeUpdateUrl and then fetchAndCommit. Every payload is decoded the same way,
 * through decodeText, then percentDecode, then decodeBase64, then UTF-8. The object keeps no state
 * of its own, so the store is the only state these methods touch.
 */
package com.example.knopka.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.net.URLDecoder

/**
 * Deep links that change VPN configuration stored in the app.
 *
 * Supported:
 * - `knopka://f?{base64(json)}`
 * - `knopka://s?{base64(json)}`
 * - `knopka://update?{base64(url)}`
 *
 * Payloads may be percent-encoded. Base64 is standard RFC 4648 with optional `+` replaced by `-` and `/` by `_`.
 */
object UpdateDeepLink {
    /**
     * Each variant holds the trimmed, still-encoded text after the `?`, which may be empty.
     */
    sealed class Link {
        data class Primary(val encoded: String) : Link()
        data class Secondary(val encoded: String) : Link()
        data class Update(val encoded: String) : Link()
    }

    const val SCHEME = "knopka"

    fun linkFrom(uri: Uri?): String? {
        // A null uri or any other scheme gives null, and the full uri string is returned only when
        // parse recognizes its body.
        if (uri?.scheme?.equals(SCHEME, ignoreCase = true) != true) return null
        val raw = uri.toString().trim()
        return raw.takeIf { parse(it) != null }
    }

    fun linkFrom(intent: Intent?): String? =
        linkFrom(intent?.data)

    /** Read once and clear so the same intent is not re-consumed on recreate. */
    fun consumeIntent(activity: Activity?, intent: Intent?): String? {
        val link = linkFrom(intent)
        if (link != null && intent != null) {
            // This runs even when activity is null, so the caller's intent object is still
            // cleared.
            intent.data = null
            activity?.setIntent(intent)
        }
        return link
    }

    fun decodeConfig(encoded: String): String? {
        val json = decodeText(encoded) ?: return null
        return runCatching { VpnConfigJson.normalize(json) }.getOrNull()
    }

    /** Base64-encoded JSON string `"null"` clears a configured channel. */
    fun isJsonNull(encoded: String): Boolean =
        decodeText(encoded)?.trim() == "null"

    fun decodeUpdateUrl(encoded: String): String? {
        // A payload that fails to decode and one that is blank both become an empty string and are
        // rejected.
        val url = decodeText(encoded)?.trim().orEmpty()
        if (url.isEmpty()) return null
        val normalized = VpnSettingsStore.normalizeUpdateUrl(url)
        // Only https survives after normalization, so http or any other scheme yields null.
        if (!normalized.startsWith("https://", ignoreCase = true)) {
            return null
        }
        return normalized
    }

    fun findLink(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        if (parse(text) != null) return text
        val embedded = Regex("knopka://\\S+", RegexOption.IGNORE_CASE)
            .find(text)
            ?.value
            ?.trimEnd('.', ',', ';', ')', ']', '"', '\'')
            ?: return null
        return embedded.takeIf { parse(it) != null }
    }

    fun parse(raw: String?): Link? {
        val trimmed = raw?.trim().orEmpty()
        if (!trimmed.startsWith("$SCHEME:", ignoreCase = true)) return null
        val body = trimmed.replace(Regex("^$SCHEME:/*", RegexOption.IGNORE_CASE), "")
        return when {
            body.startsWith("update?", ignoreCase = true) ->
                Link.Update(body.substring("update?".length).trim())
            body.startsWith("f?", ignoreCase = true) ->
                Link.Primary(body.substring("f?".length).trim())
            body.startsWith("s?", ignoreCase = true) ->
                Link.Secondary(body.substring("s?".length).trim())
            else -> null
        }
    }

    /** True for channel-install links. */
    fun installsChannel(raw: String): Boolean = parse(raw).let { link ->
        link is Link.Primary || link is Link.Secondary
    }

    suspend fun apply(store: VpnSettingsStore, raw: String?): ConfigFetchResult {
        when (val link = parse(raw)) {
            is Link.Primary -> {
                // The null check comes first, so a "null" payload clears the channel instead of
                // failing in normalize.
                return if (isJsonNull(link.encoded)) {
                    store.clearChannelJson(primary = true)
                } else {
                    saveDecoded(store, true, link.encoded)
                }
            }
            is Link.Secondary -> {
                return if (isJsonNull(link.encoded)) {
                    store.clearChannelJson(primary = false)
                } else {
                    saveDecoded(store, false, link.encoded)
                }
            }
            is Link.Update -> {
                // An undecodable or non-https URL fails without contacting the store.
                val url = decodeUpdateUrl(link.encoded) ?: return ConfigFetchResult.failed()
                return fetchAndCommit(store, url)
            }
            null -> return ConfigFetchResult.failed()
        }
    }

    private suspend fun saveDecoded(
        store: VpnSettingsStore,
        primary: Boolean,
        encoded: String,
    ): ConfigFetchResult {
        val json = decodeConfig(encoded) ?: return ConfigFetchResult.failed()
        return store.saveChannelJson(primary, json)
    }

    suspend fun fetchAndCommit(
        store: VpnSettingsStore,
        url: String,
    ): ConfigFetchResult {
        val result = store.fetchAndUpdateConfigs(url)
        // Any outcome except FAILED records this URL with the default interval as the update
        // schedule, and a failed fetch leaves the existing schedule unchanged.
        if (result.outcome != ConfigUpdateOutcome.FAILED) {
            store.saveUpdateSchedule(url, VpnSettingsStore.DEFAULT_UPDATE_INTERVAL_MIN)
        }
        return result
    }

    private fun percentDecode(raw: String): String =
        if ('%' !in raw) raw else runCatching {
            // URLDecoder would turn '+' into a space and corrupt base64, so '+' is escaped first.
            // A malformed escape throws, and the raw text is then used.
            URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
        }.getOrDefault(raw)

    private fun decodeText(encoded: String): String? {
        // All whitespace is removed, including whitespace inside the payload, such as wrapped
        // lines.
        val cleaned = encoded.trim().replace(Regex("\\s+"), "")
        if (cleaned.isEmpty()) return null
        val unescaped = percentDecode(cleaned)
        return decodeBase64(unescaped)?.let {
            runCatching { String(it, Charsets.UTF_8) }.getOrNull()
        }
    }

    private fun decodeBase64(raw: String): ByteArray? {
        // URL-safe characters map back to standard ones, '=' is dropped wherever it appears, and
        // any other character rejects the whole payload.
        val normalized = buildString(raw.length) {
            for (ch in raw) {
                when {
                    ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' -> append(ch)
                    ch == '+' || ch == '/' -> append(ch)
                    ch == '-' -> append('+')
                    ch == '_' -> append('/')
                    ch == '=' -> Unit
                    else -> return null
                }
            }
        }
        if (normalized.isEmpty()) return null
        val remainder = normalized.length % 4
        // One leftover character cannot form a byte, while two leftover characters give one byte
        // and three give two.
        if (remainder == 1) return null
        // This is an upper bound: 6 characters give 6*3/4 = 4, which is 3 bytes from the full
        // group plus 1 from the pair. copyOf then trims the array to the bytes actually written.
        val out = ByteArray(normalized.length * 3 / 4)
        var written = 0
        var i = 0
        while (i < normalized.length) {
            val c0 = base64Value(normalized[i])
            // The character at i + 1 always exists, because the remainder is never 1.
            val c1 = base64Value(normalized[i + 1])
            // -2 marks a position past the end of a short final group and is kept apart from the
            // -1 that indexOf returns.
            val c2 = if (i + 2 < normalized.length) base64Value(normalized[i + 2]) else -2
            val c3 = if (i + 3 < normalized.length) base64Value(normalized[i + 3]) else -2
            if (c0 < 0 || c1 < 0 || c2 == -1 || c3 == -1) return null
            // Four 6-bit values are packed into 24 bits. For example, values 16, 20, 9 and 3 give
            // 0x414243, which becomes the bytes 0x41, 0x42 and 0x43.
            val chunk = (c0 shl 18) or (c1 shl 12) or
                ((if (c2 < 0) 0 else c2) shl 6) or
                (if (c3 < 0) 0 else c3)
            out[written++] = (chunk shr 16).toByte()
            if (c2 >= 0) out[written++] = (chunk shr 8).toByte()
            if (c3 >= 0) out[written++] = chunk.toByte()
            i += 4
        }
        return out.copyOf(written)
    }

    /**
     * This returns the character's index in the standard alphabet, or -1 if it is absent.
     */
    private fun base64Value(ch: Char): Int =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .indexOf(ch)
}
