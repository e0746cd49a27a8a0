/*
 * Sends an HTTP GET on the IO dispatcher and returns the response body as a Result. runCatching
 * turns every exception into a failure: a blank URL, a non-2xx status, a timeout or a wrong
 * connection type. Optional headers are added only when their values pass the checks below. The
 * version code header is always sent. The connection is disconnected in finally, whether or not
 * reading succeeded.
 */
package com.example.knopka.data

import com.example.knopka.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VpnConfigFetcher {
    const val APP_ID_HEADER = "ai"
    const val VERSION_HEADER = "ver"
    const val CHANNEL_HEADER = "channel"

    suspend fun fetch(url: String, appId: String? = null, channel: String? = null): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val trimmed = url.trim()
                require(trimmed.isNotEmpty()) { "URL не задан" }

                // The cast fails with ClassCastException for a URL that does not give an
                // HttpURLConnection, and that becomes a failed Result.
                val connection = URL(trimmed).openConnection() as HttpURLConnection

                try {
                    connection.apply {
                        requestMethod = "GET"
                        // The connect limit and the read limit each allow 15 seconds on their own.
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        setRequestProperty("Accept", "application/json, text/plain, */*")
                        appId?.trim()?.takeIf { it.isNotEmpty() }?.let {
                            setRequestProperty(APP_ID_HEADER, it)
                        }
                        // Any channel other than exactly primary or secondary, after trimming, is
                        // left out without an error.
                        channel?.trim()?.let {
                            if (it == "primary" || it == "secondary") {
                                setRequestProperty(CHANNEL_HEADER, it)
                            }
                        }
                        setRequestProperty(VERSION_HEADER, BuildConfig.VERSION_CODE.toString())
                    }
                    // Reading responseCode is what actually sends the request.
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        // The failure carries a message such as "HTTP 404".
                        error("HTTP $code")
                    }
                    // Kotlin's bufferedReader decodes the body as UTF-8.
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
            }
        }
}
