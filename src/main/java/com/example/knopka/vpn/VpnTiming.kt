package com.example.knopka.vpn

/**
 * Connection timeouts and retry intervals.
 */
object VpnTiming {
    /** Check after xray core starts. */
    const val PROBE_AFTER_CONNECT_MS = 5_000L

    /** Each inline probe attempt. */
    const val PROBE_TIMEOUT_MS = 5_000L

    /** Timeout for the first connect verification. */
    const val CONNECT_TIMEOUT_MS = 5_000L

    /** Core stopped: wait for other reconnects before restarting the core. */
    const val RECONNECT_AFTER_CORE_STOP_MS = 3_000L

    /** Time budget for automatic switch/fallback after connect fails. */
    const val SWITCH_TIMEOUT_MS = 30_000L

    /**
     * Minimum spacing between connect attempts.
     */
    const val MIN_CONNECT_INTERVAL_MS = 5_000L

    /** After fallback to secondary, periodically try restoring primary. */
    const val PREFER_PRIMARY_AFTER_SECONDARY_MS = 30 * 60 * 1000L

    /** After wake/network change: brief wait for probe before tearing down a viable tunnel. */
    const val BRIEF_OFFLINE_SOFT_RECOVER_MS = 3_000L

    /** Network change while CONNECTING: wait before retrying verify. */
    const val RECONNECT_AFTER_NETWORK_MS = 3_000L

    /** Waiting for another connect job to finish. */
    const val RECONNECT_WAIT_BUSY_MS = 1_000L

    /** Waiting for core to restart. */
    const val CORE_RESTART_RETRY_MS = 1_500L

    /**
     * Delays between connect retries, escalating from 5 s to 30 s.
     */
    val CONNECT_RETRY_DELAYS_MS = longArrayOf(5_000L, 10_000L, 20_000L, 30_000L)

    /** Delay after a successful probe: next check 10s → 20s → 30s → 30s… */
    val PROBE_OK_DELAYS_MS = longArrayOf(10_000L, 20_000L, 30_000L)

    /** Consecutive probe failures while connected before full reconnect. */
    const val PROBE_FAILS_BEFORE_SWITCH = 2

    /**
     * Steps past the end reuse the last delay: step 0 gives 10 s, step 5 gives 30 s; negative
     * steps give 10 s.
     */
    fun probeOkDelayMs(step: Int): Long =
        PROBE_OK_DELAYS_MS[step.coerceIn(0, PROBE_OK_DELAYS_MS.lastIndex)]
}
