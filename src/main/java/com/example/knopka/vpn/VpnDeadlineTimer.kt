/*
 * Runs at most one pending callback, after a delay measured on elapsed realtime, on a freshly
 * started thread. Scheduling again or calling cancel bumps a generation under the lock and
 * interrupts the waiting thread. A thread fires only if its generation and its identity as the
 * current waiter both still match. The callback runs outside the lock while a partial wake lock is
 * held.
 */
package com.example.knopka.vpn

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

/**
 * Deferred callback on a background thread; the callback runs under a short wake lock.
 */
class VpnDeadlineTimer(
    context: Context,
    private val threadName: String,
) {
    private val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

    private val lock = Any()
    private var generation = 0
    private var waiter: Thread? = null

    fun schedule(delayMs: Long, onFire: () -> Unit) {
        synchronized(lock) {
            cancelLocked()
            // For example, if schedule is called twice, the first thread holds gen 1 while
            // generation becomes 2, so that thread declines to fire even if the interrupt is
            // missed.
            val gen = ++generation
            val thread = Thread({
                sleepUntil(delayMs)
                val shouldFire = synchronized(lock) {
                    generation == gen && waiter === Thread.currentThread()
                }
                if (!shouldFire) return@Thread
                synchronized(lock) {
                    if (waiter === Thread.currentThread()) waiter = null
                }
                withShortWakeLock(onFire)
            }, threadName)
            thread.start()
            // waiter is set while the lock is still held, so the new thread's synchronized check
            // cannot run before it is set, even with a zero delay.
            waiter = thread
        }
    }

    fun cancel() {
        synchronized(lock) {
            cancelLocked()
        }
    }

    private fun cancelLocked() {
        generation++
        val thread = waiter
        if (thread != null) {
            thread.interrupt()
        }
        waiter = null
    }

    private fun sleepUntil(delayMs: Long) {
        val deadline = SystemClock.elapsedRealtime() + delayMs
        // Sleeps in chunks of at most one second, re-reading elapsed realtime each time. An
        // interrupt ends the wait early, and the generation check then declines to fire.
        while (!Thread.currentThread().isInterrupted) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0L) return
            try {
                Thread.sleep(minOf(remaining, 1_000L))
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private fun withShortWakeLock(block: () -> Unit) {
        val wakeLock = try {
            // The wake lock is not reference-counted and has a 15-second timeout, so it is
            // released automatically even if block runs longer. If the lock cannot be obtained,
            // block still runs.
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "knopka:$threadName").apply {
                setReferenceCounted(false)
                acquire(15_000L)
            }
        } catch (_: Throwable) {
            null
        }
        try {
            block()
        } finally {
            try {
                if (wakeLock?.isHeld == true) wakeLock.release()
            } catch (_: Throwable) {
            }
        }
    }
}
