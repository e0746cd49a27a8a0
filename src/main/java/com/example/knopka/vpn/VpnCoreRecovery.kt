/*
 * Restarts the Xray core on an already-open tunnel without rebuilding the TUN. restart checks the
 * session, the network and the config on the calling thread, then runs the stop/start on a worker
 * thread and reports back through mainHandler. A generation counter ties each restart to its
 * callbacks: invalidate, park and every newer restart bump it, and each step checks stillCurrent
 * so outdated work is dropped. The parked flag marks that the core is down or being restarted, and
 * observers hear of changes through onParkedChanged.
 */
package com.example.knopka.vpn

import android.net.VpnService
import android.os.Handler
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routing core restart. Keeps the TUN open; this only stops/starts Xray.
 */
class VpnCoreRecovery(
    private val service: VpnService,
    private val tunnel: VpnTunnel,
    private val mainHandler: Handler,
    private val healthTimer: VpnDeadlineTimer,
    private val configProvider: () -> String,
    private val isSessionActive: () -> Boolean,
    private val onCoreShutdown: () -> Unit,
    private val onParkedChanged: () -> Unit,
    private val onRestartSucceeded: (generation: Int) -> Unit,
    private val onRestartExhausted: () -> Unit,
    private val onOffline: () -> Unit,
) {
    /**
     * A worker or posted callback carrying an older value stops at its next stillCurrent check.
     */
    private val generation = AtomicInteger(0)

    /**
     * Volatile so that reads through parked from any thread see the latest write.
     */
    @Volatile
    private var _parked = false

    /**
     * Counts failed starts in one restart chain. It is reset on success, on exhaustion, and by
     * invalidate, park and clearParked.
     */
    private var startFails = 0

    val parked: Boolean
        get() = _parked

    fun invalidate() {
        generation.incrementAndGet()
        startFails = 0
    }

    /**
     * Bumps the generation so any in-flight restart or pending retry abandons its work, then stops
     * the core while leaving the tunnel open.
     */
    fun park() {
        _parked = true
        generation.incrementAndGet()
        startFails = 0
        XrayCore.stopSilently()
        tunnel.unpin()
        onParkedChanged()
    }

    /**
     * Clears the flag without notifying onParkedChanged or changing the generation.
     */
    fun clearParked() {
        _parked = false
        startFails = 0
    }

    fun restart(reason: String, allowRetry: Boolean) {
        // Returns without any callback when the session is over or the TUN is closed.
        if (!isSessionActive() || !tunnel.isOpen()) return
        if (!NetworkChecker.hasInternet(service)) {
            onOffline()
            return
        }
        val config = configProvider().trim()
        // An empty config is terminal: no retry is scheduled and exhaustion is reported
        // immediately.
        if (config.isEmpty()) {
            VpnSessionLog.log("Core restart aborted — empty config")
            onRestartExhausted()
            return
        }
        // Claiming a new generation makes any earlier restart or pending retry on this object fail
        // its stillCurrent checks.
        val gen = generation.incrementAndGet()
        _parked = true
        onParkedChanged()
        Thread(
            {
                try {
                    if (!stillCurrent(gen)) return@Thread
                    if (!tunnel.isOpen()) {
                        mainHandler.post {
                            if (!stillCurrent(gen)) return@post
                            VpnSessionLog.log("Core restart failed — TUN closed")
                            onRestartExhausted()
                        }
                        return@Thread
                    }
                    if (!tunnel.refreshUnderlyingNetwork()) {
                        mainHandler.post {
                            if (!stillCurrent(gen)) return@post
                            VpnSessionLog.log("Core restart failed — no upstream")
                            onRestartExhausted()
                        }
                        return@Thread
                    }
                    // The old core is stopped only after the upstream check passes. The generation
                    // and the TUN are rechecked afterwards, since either can change while it runs.
                    XrayCore.stopSilently()
                    if (!stillCurrent(gen)) return@Thread
                    if (!tunnel.isOpen()) {
                        mainHandler.post {
                            if (!stillCurrent(gen)) return@post
                            VpnSessionLog.log("Core restart failed — TUN closed")
                            onRestartExhausted()
                        }
                        return@Thread
                    }
                    val tunFd = tunnel.fd()
                    // allow hands the core the same test of current generation plus open TUN.
                    val started = XrayCore.start(
                        configJson = config,
                        tunFd = tunFd,
                        onShutdown = { mainHandler.post { onCoreShutdown() } },
                        onStatus = { line ->
                            if (line.isNotBlank()) VpnSessionLog.log("xray: $line")
                        },
                        allow = { stillCurrent(gen) && tunnel.isOpen() },
                    )
                    // Results are applied on mainHandler and dropped if a newer generation or the
                    // end of the session arrived during startup.
                    mainHandler.post {
                        if (!stillCurrent(gen) || !isSessionActive()) return@post
                        if (started) {
                            startFails = 0
                            _parked = false
                            VpnSessionLog.log("Core restarted ($reason)")
                            onParkedChanged()
                            onRestartSucceeded(gen)
                            return@post
                        }
                        VpnSessionLog.log("Core restart failed ($reason)")
                        // With allowRetry, the first failure schedules one retry that passes
                        // allowRetry false, replacing anything healthTimer had pending. For
                        // example: a failure sets startFails to 1 and schedules the retry; if the
                        // retry also fails, startFails reaches 2 and onRestartExhausted runs.
                        startFails++
                        if (allowRetry && startFails < 2) {
                            healthTimer.schedule(VpnTiming.CORE_RESTART_RETRY_MS) {
                                mainHandler.post {
                                    if (!stillCurrent(gen)) return@post
                                    restart("$reason-retry", allowRetry = false)
                                }
                            }
                            // The core stays parked while waiting for the retry, but observers are
                            // notified.
                            onParkedChanged()
                        } else {
                            startFails = 0
                            onRestartExhausted()
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in the worker ends the chain with no retry, and it is reported
                    // only if the restart is still current.
                    mainHandler.post {
                        if (!stillCurrent(gen)) return@post
                        VpnSessionLog.log("Core restart failed — ${e.message ?: "error"}")
                        onRestartExhausted()
                    }
                }
            },
            "knopka-core-restart",
        ).start()
    }

    /**
     * True only for the latest generation while the session is active. It is checked on both the
     * worker thread and the main thread.
     */
    fun stillCurrent(restartGeneration: Int): Boolean =
        restartGeneration == generation.get() && isSessionActive()
}
