/*
 * Holds an in-memory, timestamped session log capped at 500 lines and publishes each change as a
 * new list snapshot through a StateFlow. It also holds a verbose flag that is only stored and
 * exposed here.
 */
package com.example.knopka.vpn

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnSessionLog {
    private const val MAX_LINES = 500

    private val lines = CopyOnWriteArrayList<String>()
    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()

    private val _verbose = MutableStateFlow(false)
    val verbose: StateFlow<Boolean> = _verbose.asStateFlow()

    fun setVerbose(value: Boolean) {
        _verbose.value = value
    }

    @Synchronized
    fun log(message: String) {
        val line = "${timestamp()} $message"
        lines.add(line)
        while (lines.size > MAX_LINES) {
            lines.removeAt(0)
        }
        _entries.value = lines.toList()
    }

    @Synchronized
    fun clear() {
        lines.clear()
        _entries.value = emptyList()
    }

    private fun timestamp(): String {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // The time shown is local wall-clock time.
        val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        return "[${fmt.format(Date())}]"
    }
}
