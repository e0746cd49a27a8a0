/*
 * Enforces an elapsed-realtime deadline and a caller's keep-going check around starting the xray
 * core. The start runs on its own thread, and the caller waits no later than the deadline. It then
 * either returns the start result or withdraws permission, waits briefly for the thread and
 * returns false.
 */
package com.example.knopka.vpn

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

object VpnTimeouts {
    fun shouldAbort(deadlineElapsedMs: Long, shouldContinue: () -> Boolean): Boolean {
        // The continue check comes first, so a cancelled caller aborts even with time left.
        if (!shouldContinue()) return true
        return SystemClock.elapsedRealtime() >= deadlineElapsedMs
    }

    /**
     * Runs [XrayCore.start] in a worker thread so it cannot block at/after the deadline.
     */
    @Throws(InterruptedException::class)
    fun startXrayBeforeDeadline(
        deadlineElapsedMs: Long,
        threadName: String,
        shouldContinue: () -> Boolean,
        configJson: String,
        tunFd: Int,
        onCoreShutdown: () -> Unit,
        onStatus: (String) -> Unit = {},
    ): Boolean {
        if (!shouldContinue()) return false
        val remainingMs = deadlineElapsedMs - SystemClock.elapsedRealtime()
        if (remainingMs <= 0L) return false

        val allowStart = AtomicBoolean(true)
        val started = AtomicBoolean(false)
        val startThread = Thread({
            started.set(XrayCore.start(
                configJson,
                tunFd,
                onCoreShutdown,
                onStatus,
                {
                    // This is the gate passed to XrayCore.start. It is true only while allowStart
                    // is set, the caller still wants to connect, and the deadline has not passed.
                    allowStart.get() &&
                        shouldContinue() &&
                        SystemClock.elapsedRealtime() < deadlineElapsedMs
                },
            ))
        }, threadName)
        startThread.start()

        try {
            startThread.join(remainingMs)
            val timedOut = SystemClock.elapsedRealtime() >= deadlineElapsedMs
            val stillWanted = shouldContinue()
            // Any of these counts as failure. For example, with 8 s left and a start taking 12 s,
            // join returns at the deadline with the thread still alive, allowStart is cleared, and
            // the thread gets up to 2 s more.
            if (!stillWanted || timedOut || startThread.isAlive) {
                allowStart.set(false)
                if (startThread.isAlive) {
                    startThread.join(2_000L)
                }
                if (started.get() && stillWanted) {
                    XrayCore.stopSilently()
                }
                return false
            }
            return started.get()
        } catch (_: InterruptedException) {
            val stillWanted = shouldContinue()
            allowStart.set(false)
            startThread.join(2_000L)
            if (started.get() && stillWanted) {
                XrayCore.stopSilently()
            }
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt()
            return false
        }
    }
}
