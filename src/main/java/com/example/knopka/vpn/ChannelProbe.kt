/*
 * Measures channel latency by having XrayCore time a request to a URL, and treats any negative
 * result as a failure. Each measurement runs on its own daemon thread, so the caller waits at most
 * five seconds.
 */
package com.example.knopka.vpn

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Нормальная метрика канала — задержка HTTP-проверки (мс). Меньше → лучше. */
object ChannelProbe {
    const val URL = "https://www.youtube.com/generate_204"

    private const val MEASURE_TIMEOUT_MS = 5_000L

    /**
     * Timeouts and exceptions both return -1, so either one counts as a failure. A delay of 0
     * still counts as success.
     */
    fun ok(delayMs: Long): Boolean = delayMs >= 0

    fun measureActive(url: String = URL): Long =
        measureWithTimeout { XrayCore.measureDelay(url) }

    /** Выполняет замер в отдельном потоке; при превышении таймаута возвращает -1. */
    private fun measureWithTimeout(block: () -> Long): Long {
        val task = FutureTask(block)
        val thread = Thread(task, "knopka-probe-measure").apply {
            isDaemon = true
            start()
        }
        return try {
            task.get(MEASURE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // interrupt only asks the thread to stop. Because the thread is a daemon, a
            // measurement that stays stuck cannot keep the process alive.
            thread.interrupt()
            VpnSessionLog.log("Probe timeout (${MEASURE_TIMEOUT_MS}ms)")
            -1L
        } catch (_: Exception) {
            -1L
        }
    }
}
