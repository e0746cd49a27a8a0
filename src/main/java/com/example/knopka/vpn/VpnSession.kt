/*
 * Runs one VPN session for a VpnService: it connects over one of two stored configs (PRIMARY and
 * SECONDARY channels), checks the link with periodic probes, switches channel when probes fail,
 * and reacts to network loss by parking the core or waiting for the network to return. Connect,
 * probe and switch work runs on background threads and timers. Each of these reports back by
 * posting to mainHandler, where session flags are updated. Each kind of work captures a number
 * from connectGeneration, healthGeneration or switchGeneration; cancelling increments that
 * counter, so late results from superseded work are ignored. start sets userEnabled and registers
 * the network listener. stop and destroy clear userEnabled and tear down through stopSession. Most
 * state changes end in publishUiState, which maps the flags to a UI state and syncs the
 * notification.
 */
package com.example.knopka.vpn

import android.net.VpnService
import android.os.Handler
import android.os.SystemClock
import com.example.knopka.data.VpnConfigAutoUpdate
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.data.VpnTunParams
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * onStopService is invoked only from stopSession, and only when it is asked to stop the service.
 */
class VpnSession(
  private val service: VpnService,
  private val mainHandler: Handler,
  private val onStopService: () -> Unit
) {
  private val tunnel = VpnTunnel(service)
  private val notifier = VpnNotifier(service)

  /**
   * Probe scheduling uses healthTimer and reconnect scheduling uses reconnectTimer, so cancelling
   * one never drops the other; callers in this class cancel the relevant timer before scheduling
   * it again.
   */
  private val healthTimer = VpnDeadlineTimer(service, "knopka-health-timer")
  private val reconnectTimer = VpnDeadlineTimer(service, "knopka-reconnect-timer")

  /**
   * Set for the duration of stopSession; callbacks that see it treat the session as ending and
   * skip recovery.
   */
  private val stopping = AtomicBoolean(false)
  /**
   * Each counter is captured by the work it starts; incrementing it marks all earlier work of that
   * kind as stale.
   */
  private val connectGeneration = AtomicInteger(0)
  private val healthGeneration = AtomicInteger(0)
  private val switchGeneration = AtomicInteger(0)

  /**
   * lateinit so that the callbacks built in init can refer back to coreRecovery itself, as
   * onParkedChanged does.
   */
  private lateinit var coreRecovery: VpnCoreRecovery

  private val coreParked: Boolean
    get() = coreRecovery.parked

  init {
    coreRecovery = VpnCoreRecovery(
      service = service,
      tunnel = tunnel,
      mainHandler = mainHandler,
      healthTimer = healthTimer,
      configProvider = { activeConfigJson.orEmpty() },
      isSessionActive = { userEnabled && !stopping.get() },
      onCoreShutdown = {
        mainHandler.post { onCoreStopped() }
      },
      onParkedChanged = {
        mainHandler.post {
          if (coreRecovery.parked) {
            notifier.showConnecting()
          }
          publishUiState()
        }
      },
      onRestartSucceeded = { restartGeneration ->
        if (!tunnel.isOpen() || !XrayCore.isRunning()) {
          VpnSessionLog.log("Core restart reported OK but TUN/core not live")
          tunnelUp = false
          coreRecovery.clearParked()
          releaseTunnel()
          scheduleReconnect(3000L)
          publishUiState()
        } else {
          // restartGeneration is passed on so that a probe scheduled for an older restart is
          // dropped (see the check in scheduleProbe).
          tunnelUp = true
          reconnectWhenOnline = true
          resetProbeOkStep()
          armFirstProbe()
          scheduleFirstProbe(restartGeneration)
          publishUiState()
        }
      },
      onRestartExhausted = {
        tunnelUp = false
        coreRecovery.clearParked()
        releaseTunnel()
        scheduleReconnect(3000L)
        publishUiState()
      },
      onOffline = { onInternetLost() }
    )
  }

  /**
   * start fills these, but refreshConfigsFromStore overwrites all four from VpnSettingsStore, and
   * requestConnect does that before each real attempt.
   */
  private var primaryJson: String? = null
  private var secondaryJson: String? = null
  private var tunnelJson: String? = null
  private var allowedAppKeywords: String = ""

  private val activeConfigJson: String?
    get() = when (activeChannel) {
      VpnChannel.PRIMARY -> primaryJson
      VpnChannel.SECONDARY -> secondaryJson
    }

  /**
   * Can stay true while the core is parked; publishUiState masks it with coreParked.
   */
  private var tunnelUp = false
  private var connecting = false
  private var switching = false
  private var switchThread: Thread? = null
  private var connectThread: Thread? = null
  private var probeThread: Thread? = null
  /**
   * Gates scheduleReconnect and onInternetRestored; while false, no automatic reconnect is
   * scheduled.
   */
  private var reconnectWhenOnline = false
  private var userEnabled = false
  /**
   * Set when the upstream changed during a connect or switch; afterTunnelWork acts on it once that
   * work finishes.
   */
  private var upstreamDirty = false
  /**
   * Set when the core was parked with an open TUN; parkedAtElapsedMs holds the elapsedRealtime of
   * the park, and 0 means not recorded.
   */
  private var fullReconnectAfterPark = false
  private var parkedAtElapsedMs = 0L
  private var activeChannel = VpnChannel.PRIMARY
  private var probeFailCount = 0
  private var awaitingFirstProbe = false
  /**
   * Wall-clock time at which SECONDARY came up; 0 means the session is not on SECONDARY, which
   * disables shouldPreferPrimary.
   */
  private var secondaryLandedAtMs = 0L
  private var preferPrimaryAfterSecondaryMs = VpnTiming.PREFER_PRIMARY_AFTER_SECONDARY_MS

  /**
   * Index into CONNECT_RETRY_DELAYS_MS; it grows with each retry on the same channel and is reset
   * whenever a fresh start is warranted.
   */
  private var connectRetryStep = 0

  private fun configFor(channel: VpnChannel): String? = when (channel) {
    VpnChannel.PRIMARY -> primaryJson
    VpnChannel.SECONDARY -> secondaryJson
  }

  /**
   * Health probing runs only when both configs exist, because a failed probe could not switch
   * anywhere otherwise.
   */
  private fun canSwitchChannel(): Boolean =
    !primaryJson.isNullOrBlank() && !secondaryJson.isNullOrBlank()

  // Reloads stored configs; returns true only when health probing should go on.
  private fun adoptStoreConfigs(): Boolean {
    refreshConfigsFromStore()
    // If the active channel's config was removed from the store while the tunnel is up, flip to
    // the other channel and switch. Probing then resumes from onSwitchFinished, so false is
    // returned here.
    if (activeConfigJson.isNullOrBlank()) {
      if (userEnabled && tunnelUp && flipToOtherChannel()) {
        switchToChannel(activeChannel)
        return false
      }
      cancelHealth()
      return false
    }
    // With a single channel, probing is stopped entirely rather than left running idle.
    if (!canSwitchChannel()) {
      cancelHealth()
      return false
    }
    return true
  }

  /**
   * Returns null when the other channel has no config, so callers cannot flip to an empty channel.
   */
  private fun otherChannel(): VpnChannel? = when (activeChannel) {
    VpnChannel.PRIMARY -> if (secondaryJson.isNullOrBlank()) null else VpnChannel.SECONDARY
    VpnChannel.SECONDARY -> if (primaryJson.isNullOrBlank()) null else VpnChannel.PRIMARY
  }

  /**
   * Only moves activeChannel and publishes it; callers must follow with switchToChannel or
   * scheduleReconnect for the change to take effect.
   */
  private fun flipToOtherChannel(): Boolean {
    refreshConfigsFromStore()
    val next = otherChannel() ?: return false
    VpnSessionLog.log("Channel → ${next.name}")
    activeChannel = next
    VpnConnectionState.publishChannel(next)
    return true
  }

  /**
   * If a session is already active, initialChannel is ignored and the current channel is kept: a
   * parked core is resumed, and otherwise requestConnect runs, which returns early when the tunnel
   * is already up.
   */
  fun start(
    primaryConfig: String,
    secondaryConfig: String,
    tunnelConfig: String,
    allowedAppKeywords: String,
    initialChannel: VpnChannel = VpnChannel.PRIMARY
  ) {
    notifier.showConnecting()
    userEnabled = true
    reconnectWhenOnline = true
    primaryJson = primaryConfig
    secondaryJson = secondaryConfig
    tunnelJson = tunnelConfig
    this.allowedAppKeywords = allowedAppKeywords
    // Safe to call on every start, because ensureNetworkListener registers only once.
    ensureNetworkListener()
    VpnConfigAutoUpdate.start(service)
    // tunnel.isOpen() is included so that a TUN left open without other flags still counts as an
    // active session.
    val sessionActive = coreParked || connecting || switching || tunnelUp || tunnel.isOpen()
    if (sessionActive) {
      VpnSessionLog.log("Connect requested while session active")
      if (coreParked) {
        onUpstreamReady("start-while-parked")
      } else {
        requestConnect()
      }
      return
    }
    activeChannel = initialChannel
    resetSessionFlags()
    VpnConnectionState.publishChannel(initialChannel)
    VpnSessionLog.log("Connect requested → ${initialChannel.name}")
    requestConnect()
  }

  /**
   * Same teardown as destroy, except that stop logs and may stop the service; destroy never
   * invokes onStopService.
   */
  fun stop(stopService: Boolean) {
    VpnConfigAutoUpdate.stop(service)
    userEnabled = false
    reconnectWhenOnline = false
    cancelHealth()
    cancelScheduledReconnect()
    cancelConnectAttempts()
    cancelSwitch()
    VpnSessionLog.log("Disconnect")
    stopSession(stopService)
  }

  fun destroy() {
    VpnConfigAutoUpdate.stop(service)
    userEnabled = false
    reconnectWhenOnline = false
    cancelHealth()
    cancelScheduledReconnect()
    cancelConnectAttempts()
    cancelSwitch()
    stopSession(stopService = false)
  }

  /**
   * Entry point for every connect, reached from start and from reconnectTimer.
   */
  private fun requestConnect() {
    if (!userEnabled) return
    // A parked core with an open TUN is resumed instead of reconnected. Without a TUN the park is
    // meaningless, so its state is dropped and a normal connect follows.
    if (coreParked) {
      if (tunnel.isOpen()) {
        onUpstreamReady("connect-while-parked")
        return
      }
      coreRecovery.clearParked()
      coreRecovery.invalidate()
      tunnelUp = false
    }
    if (tunnelUp) return
    // Attempts never overlap; a busy session retries later through the reconnect timer.
    if (connecting || switching) {
      scheduleReconnect(VpnTiming.RECONNECT_WAIT_BUSY_MS)
      return
    }
    refreshConfigsFromStore()

    // Attempts are spaced at least 5 s apart.
    val now = System.currentTimeMillis()
    // Example: if the minimum interval were 5000 ms and 2000 ms had passed since the last attempt,
    // the reconnect would be scheduled in 3000 ms. lastConnectAttemptMs starts at 0, so the first
    // attempt is never delayed.
    val elapsed = now - lastConnectAttemptMs
    if (elapsed < VpnTiming.MIN_CONNECT_INTERVAL_MS) {
      scheduleReconnect(VpnTiming.MIN_CONNECT_INTERVAL_MS - elapsed)
      return
    }

    // Without internet the session waits for onInternetRestored, which fires because
    // reconnectWhenOnline stays true.
    if (!NetworkChecker.hasInternet(service)) {
      reconnectWhenOnline = true
      connecting = false
      tunnelUp = false
      stopTunnel()
      notifier.showWaitingForNetwork()
      publishUiState()
      VpnSessionLog.log("No internet — waiting for network")
      return
    }
    // Recorded only once an attempt really starts, so the no-internet path does not use up the
    // interval.
    lastConnectAttemptMs = now

    cancelScheduledReconnect()
    // VpnConnector polls isCurrentAttempt, so an attempt stops once this generation is superseded,
    // the user disables the session, or teardown begins.
    val generation = connectGeneration.incrementAndGet()
    connecting = true
    publishUiState()
    notifier.showConnecting()

    val channel = activeChannel
    VpnSessionLog.log("Connecting via ${channel.name}")

    val thread = Thread({
      val result = VpnConnector.connect(
        service,
        activeConfigJson.orEmpty(),
        tunnelJson.orEmpty(),
        allowedAppKeywords,
        tunnel,
        onCoreShutdown = { mainHandler.post { onCoreStopped() } },
        isCurrentAttempt = { connectGeneration.get() == generation && userEnabled && !stopping.get() }
      )
      mainHandler.post { onConnectFinished(generation, result) }
    }, "knopka-vpn-connect")
    thread.start()
    connectThread = thread
  }

  /**
   * Handles a connect result on the main thread, where it decides the next step: probing, waiting
   * for network, retrying, flipping channel or abandoning.
   */
  private fun onConnectFinished(generation: Int, result: ConnectResult) {
    // A superseded attempt may still have started the core or opened the TUN. If nothing newer is
    // running, those are shut down and a reconnect is scheduled when online.
    if (generation != connectGeneration.get()) {
      if (!connecting && !switching && !coreParked && !tunnelUp && userEnabled && !stopping.get()) {
        XrayCore.stopSilently()
        tunnel.close()
        if (reconnectWhenOnline && NetworkChecker.hasInternet(service)) {
          scheduleReconnect(3000L)
        }
      }
      return
    }
    // The user turned the session off while the attempt ran, so anything it brought up is
    // released.
    if (!userEnabled || stopping.get()) {
      connectThread = null
      connecting = false
      releaseTunnel()
      return
    }
    connectThread = null
    connecting = false

    when (result) {
      ConnectResult.Success -> {
        // Success alone is not trusted; if the TUN or the core is not live, the session reconnects
        // after 3000 ms.
        if (!tunnel.isOpen() || !XrayCore.isRunning()) {
          VpnSessionLog.log("Connect finished but TUN/core not live — reconnect")
          tunnelUp = false
          releaseTunnel()
          reconnectWhenOnline = true
          publishUiState()
          scheduleReconnect(3000L)
          return
        }
        fullReconnectAfterPark = false
        parkedAtElapsedMs = 0L
        coreRecovery.clearParked()
        resetConnectRetryBackoff()
        resetProbeOkStep()
        armFirstProbe()
        tunnelUp = true
        if (activeChannel == VpnChannel.SECONDARY) {
          markSecondaryLanded()
        } else {
          secondaryLandedAtMs = 0L
        }
        VpnSessionLog.log("Connected (${activeChannel.name})")
        VpnHaptics.pulseConnected(service)
        publishUiState()
        // A park or network change that arrived while connecting is handled before the first probe
        // is scheduled.
        afterTunnelWork { scheduleFirstProbe() }
      }
      // No timer is set here; the reconnect comes from the network listener calling
      // onInternetRestored or onUnderlyingNetworkChanged.
      ConnectResult.NetworkError -> {
        tunnelUp = false
        stopTunnel()
        reconnectWhenOnline = true
        resetProbeOkStep()
        resetProbeFailCount()
        awaitingFirstProbe = false
        resetConnectRetryBackoff()
        notifier.showWaitingForNetwork()
        publishUiState()
        VpnSessionLog.log("Connect network error — waiting for network")
      }
      is ConnectResult.Failed -> {
        tunnelUp = false
        stopTunnel()
        resetProbeOkStep()
        resetProbeFailCount()
        awaitingFirstProbe = false
        VpnSessionLog.log("Connect failed: ${result.message}")
        when {
          result.message.isPermanentConnectFailure() -> abandonConnect(result.message)
          !NetworkChecker.hasInternet(service) -> {
            reconnectWhenOnline = true
            resetConnectRetryBackoff()
            notifier.showWaitingForNetwork()
            publishUiState()
            VpnSessionLog.log("Connect failed without upstream — waiting for network")
          }
          else -> {
            notifier.showConnecting()
            publishUiState()
            // When the other channel is available, it is tried after 3000 ms with the backoff
            // reset; otherwise the same channel is retried with a growing delay.
            if (flipToOtherChannel()) {
              resetConnectRetryBackoff()
              scheduleReconnect(3000L)
            } else {
              scheduleConnectRetry()
            }
          }
        }
      }
    }
  }

  /**
   * Case-insensitive substring match; a matching failure ends the session instead of retrying,
   * since retrying would repeat the same failure.
   */
  private fun String.isPermanentConnectFailure(): Boolean {
    val m = lowercase()
    return "permission" in m || "no matching apps" in m
  }

  /**
   * userEnabled and reconnectWhenOnline are cleared before teardown, so no reconnect can be
   * scheduled afterwards.
   */
  private fun abandonConnect(reason: String) {
    VpnSessionLog.log("Connect abandoned: $reason")
    userEnabled = false
    reconnectWhenOnline = false
    resetConnectRetryBackoff()
    resetSessionFlags()
    stopSession(stopService = true)
  }

  private fun resetConnectRetryBackoff() {
    connectRetryStep = 0
  }

  /**
   * The delay is read before the step grows, and the step stops at the last index. If the list
   * held 3000, 10000 and 30000, successive calls would wait 3000, 10000, 30000, 30000 and so on.
   */
  private fun scheduleConnectRetry() {
    reconnectWhenOnline = true
    val delays = VpnTiming.CONNECT_RETRY_DELAYS_MS
    val delayMs = delays[connectRetryStep.coerceIn(0, delays.lastIndex)]
    if (connectRetryStep < delays.lastIndex) connectRetryStep++
    VpnSessionLog.log("Connect retry on ${activeChannel.name} in ${delayMs / 1000}s")
    scheduleReconnect(delayMs)
  }

  private var lastConnectAttemptMs = 0L

  /**
   * Clears probe, park and backoff bookkeeping only; the channel and the tunnel, connect and
   * switch flags are left to the caller.
   */
  private fun resetSessionFlags() {
    probeOkStep = 0
    probeFailCount = 0
    awaitingFirstProbe = false
    secondaryLandedAtMs = 0L
    upstreamDirty = false
    fullReconnectAfterPark = false
    parkedAtElapsedMs = 0L
    resetConnectRetryBackoff()
  }

  /**
   * Index used with VpnTiming.probeOkDelayMs; it grows with consecutive OK probes up to the last
   * index of PROBE_OK_DELAYS_MS.
   */
  private var probeOkStep = 0

  private fun resetProbeOkStep() {
    probeOkStep = 0
  }

  private fun resetProbeFailCount() {
    probeFailCount = 0
  }

  /**
   * Puts probing into first-probe mode, where a single failure is enough to switch channel.
   */
  private fun armFirstProbe() {
    awaitingFirstProbe = true
    resetProbeFailCount()
  }

  private fun markSecondaryLanded() {
    secondaryLandedAtMs = System.currentTimeMillis()
  }

  /**
   * Example: if the store holds 30 minutes, after is 1_800_000 ms. A probe 31 minutes after
   * landing on SECONDARY returns true, and one at 29 minutes returns false. A stored value of 0 or
   * less disables the return to PRIMARY.
   */
  private fun shouldPreferPrimary(): Boolean {
    if (activeChannel != VpnChannel.SECONDARY) return false
    if (primaryJson.isNullOrBlank()) return false
    if (secondaryLandedAtMs <= 0L) return false
    val after = preferPrimaryAfterSecondaryMs
    if (after <= 0L) return false
    return System.currentTimeMillis() - secondaryLandedAtMs >= after
  }

  /**
   * Ignored during a switch, connect or park, because those paths stop and start the core
   * themselves.
   */
  private fun onCoreStopped() {
    if (switching || connecting || coreParked) return
    if (stopping.get() || !userEnabled) {
      stopSession(stopService = true)
      return
    }
    VpnSessionLog.log("Xray core stopped")
    cancelHealth()
    tunnelUp = false
    releaseTunnel()
    reconnectWhenOnline = true
    publishUiState()
    scheduleReconnect(VpnTiming.RECONNECT_AFTER_CORE_STOP_MS)
  }

  /**
   * Cancels every in-flight connect, switch, probe and reconnect, so nothing keeps working against
   * a dead upstream.
   */
  private fun onInternetLost() {
    if (!userEnabled) return
    upstreamDirty = false
    reconnectWhenOnline = true
    cancelScheduledReconnect()
    cancelHealth()
    cancelConnectAttempts()
    cancelSwitch()
    resetProbeFailCount()
    awaitingFirstProbe = false

    // With an open TUN the core is parked instead of torn down, so it can resume quickly.
    val hadTun = tunnel.isOpen()
    if (hadTun) {
      VpnSessionLog.log("Internet lost — parking core")
      tunnelUp = true
      fullReconnectAfterPark = true
      parkedAtElapsedMs = SystemClock.elapsedRealtime()
      coreRecovery.park()
      // The network may already be back by now; if so, recovery starts at once. Otherwise
      // holdProbe polls every 5000 ms.
      if (NetworkChecker.hasInternet(service)) {
        onUpstreamReady("park-still-online")
      } else {
        holdProbe()
      }
      return
    }

    // Without a TUN there is nothing to park, so the session waits for the onOnline callback.
    fullReconnectAfterPark = false
    parkedAtElapsedMs = 0L
    coreRecovery.clearParked()
    coreRecovery.invalidate()
    tunnelUp = false
    notifier.showWaitingForNetwork()
    publishUiState()
  }

  private fun onInternetRestored() {
    if (!userEnabled || !reconnectWhenOnline) return
    onUpstreamReady("online")
  }

  private fun onUnderlyingNetworkChanged() {
    if (!userEnabled) return
    onUpstreamReady("network-change")
  }

  /**
   * Central dispatcher for "the network is usable again". It either defers until a busy connect or
   * switch ends, recovers the open TUN, or schedules a fresh connect.
   */
  private fun onUpstreamReady(reason: String) {
    if (!NetworkChecker.hasInternet(service)) {
      onInternetLost()
      return
    }
    resetConnectRetryBackoff()
    when {
      // The deferral is picked up by afterTunnelWork when the connect or switch finishes.
      connecting || switching -> {
        upstreamDirty = true
        VpnSessionLog.log("Upstream ready — deferred ($reason)")
      }
      tunnel.isOpen() -> recoverOpenTunnel(reason)
      else -> {
        coreRecovery.clearParked()
        coreRecovery.invalidate()
        tunnelUp = false
        if (!reconnectWhenOnline) return
        VpnSessionLog.log("Upstream ready — reconnect ($reason)")
        scheduleReconnect(VpnTiming.RECONNECT_AFTER_NETWORK_MS)
      }
    }
  }

  /**
   * Chooses between restarting the core inside the current TUN and closing everything for a full
   * reconnect.
   */
  private fun recoverOpenTunnel(reason: String) {
    if (!userEnabled || !tunnel.isOpen()) return
    if (!NetworkChecker.hasInternet(service)) {
      onInternetLost()
      return
    }
    val currentUpstream = NetworkChecker.getUnderlyingNetwork(service)
    val pinnedUpstream = tunnel.pinnedNetwork()
    // A null pinned network never counts as the same upstream, so it always leads to reopening the
    // TUN.
    val sameUpstream = pinnedUpstream != null && currentUpstream == pinnedUpstream
    // parkMs is 0 when the session was not parked. It is Long.MAX_VALUE when a park has no
    // recorded time, which forces a reopen. Example: parked at elapsed 100000 and now 101500 gives
    // parkMs 1500.
    val parkMs = if (!fullReconnectAfterPark) {
      0L
    } else if (parkedAtElapsedMs > 0L) {
      SystemClock.elapsedRealtime() - parkedAtElapsedMs
    } else {
      Long.MAX_VALUE
    }
    // Keep the TUN only on the same upstream network and after a park shorter than 3 s.
    val softRestart = sameUpstream &&
      (!fullReconnectAfterPark || parkMs < VpnTiming.BRIEF_OFFLINE_SOFT_RECOVER_MS)
    if (softRestart) {
      val softReason = if (fullReconnectAfterPark) "brief-offline" else reason
      if (fullReconnectAfterPark) {
        VpnSessionLog.log("Upstream ready — soft recover after ${parkMs}ms park ($reason)")
      }
      fullReconnectAfterPark = false
      parkedAtElapsedMs = 0L
      rebindAndRestartCore(softReason)
    } else {
      VpnSessionLog.log("Upstream ready — reopen TUN ($reason)")
      reopenTun()
    }
  }

  /**
   * Clears all park and dirty state and releases core and TUN; the reconnect then goes through
   * requestConnect.
   */
  private fun reopenTun() {
    upstreamDirty = false
    fullReconnectAfterPark = false
    parkedAtElapsedMs = 0L
    tunnelUp = false
    cancelHealth()
    releaseTunnel()
    publishUiState()
    if (reconnectWhenOnline) {
      scheduleReconnect(VpnTiming.RECONNECT_AFTER_NETWORK_MS)
    }
  }

  /**
   * Hands the restart to coreRecovery, which answers through onRestartSucceeded or
   * onRestartExhausted. Configs are reloaded first because configProvider reads activeConfigJson.
   */
  private fun rebindAndRestartCore(reason: String) {
    upstreamDirty = false
    if (!userEnabled || !tunnel.isOpen()) return
    if (!NetworkChecker.hasInternet(service)) {
      onInternetLost()
      return
    }
    VpnSessionLog.log("Rebind + restart core ($reason)")
    cancelHealth()
    resetProbeOkStep()
    resetProbeFailCount()
    awaitingFirstProbe = false
	    refreshConfigsFromStore()
	    coreRecovery.restart(reason, allowRetry = true)
	  }

  /**
   * A pending park takes precedence over a dirty upstream; onReady runs only when neither is
   * pending.
   */
  private fun afterTunnelWork(onReady: () -> Unit) {
    when {
      fullReconnectAfterPark -> onUpstreamReady("deferred-after-park")
      upstreamDirty -> recoverOpenTunnel("deferred")
      else -> onReady()
    }
  }

  /**
   * Probes run only while the user wants the session on, the tunnel is up and not parked, and
   * internet is present.
   */
  private fun healthActive(): Boolean =
    userEnabled && tunnelUp && !coreParked && NetworkChecker.hasInternet(service)

  /**
   * Used for the first probe after connect or switch, and also for every quick re-probe after a
   * retry or failure.
   */
  private fun scheduleFirstProbe(restartGeneration: Int? = null) {
    scheduleProbe(VpnTiming.PROBE_AFTER_CONNECT_MS, restartGeneration)
  }

  /**
   * The checks run in order: session up, not parked, configs usable, online, and not busy. Each
   * failed check leads to its own fallback (cancel, hold, stop, or retry soon).
   */
  private fun scheduleProbe(delayMs: Long, restartGeneration: Int? = null) {
    if (!userEnabled || !tunnelUp) {
      cancelHealth()
      return
    }
    if (coreParked) {
      holdProbe()
      return
    }
    val configsReady = adoptStoreConfigs()
    if (!configsReady) return
    if (!NetworkChecker.hasInternet(service)) {
      holdProbe()
      return
    }
    if (connecting || switching) {
      retryProbeSoon()
      return
    }
    // Incrementing the health generation before capturing it leaves this timer as the only valid
    // one.
    cancelHealthTimersOnly()
    val generation = healthGeneration.get()
    val channel = activeChannel
    healthTimer.schedule(delayMs) {
      // Everything is checked again after the delay, since the channel, the park state or the
      // network may have changed meanwhile.
      mainHandler.post {
        if (generation != healthGeneration.get()) return@post
        if (restartGeneration != null && !coreRecovery.stillCurrent(restartGeneration)) return@post
        if (!healthActive()) {
          if (userEnabled && tunnelUp) holdProbe()
          return@post
        }
        if (connecting || switching) {
          retryProbeSoon()
          return@post
        }
        if (activeChannel != channel) {
          scheduleFirstProbe()
          return@post
        }
        if (!adoptStoreConfigs()) return@post
        runProbe(generation)
      }
    }
  }

  /**
   * Polls every 5000 ms while probing cannot run. While parked it resumes as soon as internet
   * returns; otherwise it goes back to normal probe scheduling.
   */
  private fun holdProbe() {
    if (!userEnabled || (!tunnelUp && !coreParked)) {
      cancelHealth()
      return
    }
    cancelHealthTimersOnly()
    val generation = healthGeneration.get()
    healthTimer.schedule(5000L) {
      mainHandler.post {
        if (generation != healthGeneration.get()) return@post
        if (!userEnabled || (!tunnelUp && !coreParked)) return@post
        if (coreParked) {
          if (NetworkChecker.hasInternet(service)) {
            VpnSessionLog.log("Upstream back while parked — resume")
            onUpstreamReady("probe-hold")
          } else {
            holdProbe()
          }
          return@post
        }
        scheduleFirstProbe()
      }
    }
  }

  /**
   * Keeps the current health generation and tries scheduleFirstProbe again after 1000 ms, used
   * when a connect or switch is in progress.
   */
  private fun retryProbeSoon() {
    if (!userEnabled || !tunnelUp) return
    healthTimer.cancel()
    val generation = healthGeneration.get()
    healthTimer.schedule(1000L) {
      mainHandler.post {
        if (generation != healthGeneration.get()) return@post
        scheduleFirstProbe()
      }
    }
  }

  /**
   * Any exception from the measurement becomes -1, and ChannelProbe.ok then judges it like any
   * other delay.
   */
  private fun runProbe(generation: Int) {
    if (!tunnelUp || !userEnabled) {
      retryProbeSoon()
      return
    }
    val channel = activeChannel
    VpnSessionLog.log("Probe ${channel.name}…")
    interruptProbeThread()
    val thread = Thread({
      val delayMs = try {
        ChannelProbe.measureActive()
      } catch (e: Throwable) {
        -1L
      }
      mainHandler.post { onProbeFinished(generation, channel, delayMs) }
    }, "knopka-health-probe")
    probeThread = thread
    thread.start()
  }

  /**
   * Applies a probe result. A success sets the next, longer delay or a return to PRIMARY; a
   * failure counts toward a channel switch.
   */
  private fun onProbeFinished(generation: Int, channel: VpnChannel, delayMs: Long) {
    probeThread = null
    // A stale result is discarded, but probing is restarted if it still applies, so that
    // cancelling a probe does not stop health checks for good.
    if (generation != healthGeneration.get()) {
      if (userEnabled && tunnelUp && canSwitchChannel()) {
        scheduleFirstProbe()
      }
      return
    }
    if (!userEnabled || !tunnelUp) return
    if (!canSwitchChannel()) {
      cancelHealth()
      return
    }

    if (activeChannel != channel) {
      scheduleFirstProbe()
      return
    }

    if (ChannelProbe.ok(delayMs)) {
      awaitingFirstProbe = false
      resetProbeFailCount()
      if (shouldPreferPrimary()) {
        val minutes = (System.currentTimeMillis() - secondaryLandedAtMs) / 60_000L
        VpnSessionLog.log("Probe OK SECONDARY (${delayMs}ms) → try PRIMARY after ${minutes}min")
        resetProbeOkStep()
        // Fails only when the PRIMARY config disappeared on refresh; SECONDARY is then kept and
        // probed again.
        if (!flipToOtherChannel()) {
          scheduleProbe(VpnTiming.probeOkDelayMs(probeOkStep))
          return
        }
        switchToChannel(activeChannel)
      } else {
        // nextDelay is read with the current step before the step grows. The first OK probe
        // therefore uses step 0 and the next uses step 1, and the step stays at the last index
        // once it gets there.
        val nextDelay = VpnTiming.probeOkDelayMs(probeOkStep)
        if (probeOkStep < VpnTiming.PROBE_OK_DELAYS_MS.lastIndex) {
          probeOkStep++
        }
        VpnSessionLog.log("Probe OK ${channel.name} (${delayMs}ms) → next in ${nextDelay / 1000}s")
        scheduleProbe(nextDelay)
      }
      return
    }

    VpnSessionLog.log("Probe FAIL ${channel.name}")
    resetProbeOkStep()

    // Failures while offline are not counted, since they say nothing about the channel.
    if (!NetworkChecker.hasInternet(service)) {
      VpnSessionLog.log("Probe FAIL — no upstream, not switching")
      scheduleFirstProbe()
      return
    }

    // The first probe after connecting switches on a single failure; later ones need two in a row.
    val firstFailSwitch = awaitingFirstProbe
    awaitingFirstProbe = false
    val threshold = if (firstFailSwitch) 1 else VpnTiming.PROBE_FAILS_BEFORE_SWITCH
    probeFailCount += 1
    if (probeFailCount < threshold) {
      VpnSessionLog.log("Probe FAIL ${channel.name} ($probeFailCount/$threshold) — retry same channel")
      scheduleFirstProbe()
      return
    }

    resetProbeFailCount()
    if (!flipToOtherChannel()) {
      // Restores first-probe mode, so the next failure can still switch immediately once another
      // channel exists.
      if (firstFailSwitch) awaitingFirstProbe = true
      VpnSessionLog.log("Probe FAIL — no other channel, retry in 5s")
      scheduleFirstProbe()
      return
    }
    if (firstFailSwitch) {
      VpnSessionLog.log("Probe FAIL ${channel.name} (first) — switch")
    }
    switchToChannel(activeChannel)
  }

  /**
   * previousChannel is derived as the opposite of target, not read from activeChannel.
   */
  private fun switchToChannel(target: VpnChannel) {
    val previousChannel = when (target) {
      VpnChannel.PRIMARY -> VpnChannel.SECONDARY
      VpnChannel.SECONDARY -> VpnChannel.PRIMARY
    }
    // While parked, only the channel changes; the recovery restart then picks up the new config
    // through configProvider.
    if (coreParked) {
      activeChannel = target
      VpnConnectionState.publishChannel(target)
      VpnSessionLog.log("Switch deferred — core parked, recover on ${target.name}")
      onUpstreamReady("switch-while-parked")
      return
    }
    // Without a live tunnel there is nothing to switch inside, so a full connect on target is
    // scheduled.
    if (!tunnelUp || !tunnel.isOpen()) {
      activeChannel = target
      VpnConnectionState.publishChannel(target)
      reconnectWhenOnline = true
      scheduleReconnect(3000L)
      return
    }

    refreshConfigsFromStore()
    val newConfig = configFor(target)
    if (newConfig.isNullOrBlank()) {
      VpnSessionLog.log("Switch aborted — missing ${target.name} config")
      scheduleFirstProbe()
      return
    }

    cancelHealth()
    cancelSwitch()
    val generation = switchGeneration.incrementAndGet()
    activeChannel = target
    switching = true
    publishUiState()
    VpnSessionLog.log("Switch ${previousChannel.name} → ${target.name}")

    // Restarts the core on the new config inside the existing TUN, bounded by a 30 s deadline.
    val thread = Thread({
      val deadline = SystemClock.elapsedRealtime() + VpnTiming.SWITCH_TIMEOUT_MS
      var ok = false
      var timedOut = false
      try {
        // Every blocking step is bracketed by cancellation checks. abortIfCancelled closes the
        // core and TUN only when this switch is still the current generation, so a newer switch's
        // TUN is never closed.
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        if (VpnTimeouts.shouldAbort(deadline, { shouldContinue(generation) })) {
          // timedOut is set only when the abort was not caused by cancellation, so a cancel is not
          // logged as a timeout.
          timedOut = !isCancelled(generation)
          return@Thread
        }
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        XrayCore.stop()
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        val tunParams = VpnTunParams.resolve(
          xrayJson = newConfig,
          tunnelJson = tunnelJson.orEmpty(),
          appPackage = service.packageName,
          allowedAppKeywords = allowedAppKeywords
        )
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        if (VpnTimeouts.shouldAbort(deadline, { shouldContinue(generation) })) {
          timedOut = !isCancelled(generation)
          return@Thread
        }
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        // A failed open leaves ok false, so onSwitchFinished falls back to a full reconnect.
        if (!tunnel.open(tunParams, proceed = { !isCancelled(generation) })) {
          if (abortIfCancelled(generation, previousChannel, target)) return@Thread
          return@Thread
        }
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        if (VpnTimeouts.shouldAbort(deadline, { shouldContinue(generation) })) {
          timedOut = !isCancelled(generation)
          return@Thread
        }
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        if (!tunnel.refreshUnderlyingNetwork() || !NetworkChecker.hasInternet(service)) {
          return@Thread
        }
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        ok = VpnTimeouts.startXrayBeforeDeadline(
          deadlineElapsedMs = deadline,
          threadName = "knopka-switch-xray-start",
          shouldContinue = { shouldContinue(generation) },
          configJson = newConfig,
          tunFd = tunnel.fd(),
          onCoreShutdown = { mainHandler.post { onCoreStopped() } },
          onStatus = { message ->
            if (message.isNotBlank()) VpnSessionLog.log("xray: $message")
          }
        )
        if (abortIfCancelled(generation, previousChannel, target)) return@Thread
        if (!ok) {
          XrayCore.stop()
          // After a failed start, timedOut records whether the deadline or a cancel explains it.
          timedOut = VpnTimeouts.shouldAbort(deadline, { shouldContinue(generation) })
          return@Thread
        }
      } catch (e: Exception) {
        if (generation == switchGeneration.get()) {
          XrayCore.stopSilently()
          tunnel.close()
        }
        if (e !is InterruptedException) {
          VpnSessionLog.log("Switch failed — ${e.message ?: "error"}")
        }
      } finally {
        if (timedOut) {
          VpnSessionLog.log("Switch timed out (30000ms)")
        }
        mainHandler.post { onSwitchFinished(generation, previousChannel, target, ok) }
      }
    }, "knopka-channel-switch")
    switchThread = thread
    thread.start()
  }

  /**
   * Also called from the switch thread, where userEnabled is read without synchronisation.
   */
  private fun isCancelled(generation: Int): Boolean =
    generation != switchGeneration.get() || !userEnabled

  private fun shouldContinue(generation: Int): Boolean = !isCancelled(generation)

  private fun abortIfCancelled(
    generation: Int,
    previousChannel: VpnChannel,
    target: VpnChannel
  ): Boolean {
    if (!isCancelled(generation)) return false
    if (generation == switchGeneration.get()) {
      XrayCore.stopSilently()
      tunnel.close()
    }
    return true
  }

  /**
   * A failed switch keeps target as the channel and reconnects on it, instead of returning to
   * previousChannel.
   */
  private fun onSwitchFinished(
    generation: Int,
    previousChannel: VpnChannel,
    target: VpnChannel,
    ok: Boolean
  ) {
    if (generation != switchGeneration.get()) return
    switchThread = null
    if (!userEnabled || stopping.get()) {
      switching = false
      return
    }
    switching = false
    resetProbeOkStep()
    if (!ok) {
      awaitingFirstProbe = false
      resetProbeFailCount()
      VpnSessionLog.log("Switch failed (${previousChannel.name} → ${target.name}) → reconnect")
      activeChannel = target
      VpnConnectionState.publishChannel(target)
      tunnelUp = false
      releaseTunnel()
      reconnectWhenOnline = true
      scheduleReconnect(3000L)
      publishUiState()
      return
    }
    if (!tunnel.isOpen() || !XrayCore.isRunning()) {
      VpnSessionLog.log("Switch finished but TUN/core not live — reconnect")
      tunnelUp = false
      releaseTunnel()
      reconnectWhenOnline = true
      scheduleReconnect(3000L)
      publishUiState()
      return
    }
    activeChannel = target
    VpnConnectionState.publishChannel(target)
    tunnelUp = true
    armFirstProbe()
    if (target == VpnChannel.SECONDARY) {
      markSecondaryLanded()
    } else {
      secondaryLandedAtMs = 0L
    }
    VpnSessionLog.log("Switch complete → ${target.name}")
    publishUiState()
    afterTunnelWork { scheduleFirstProbe() }
  }

  /**
   * Only one reconnect can be pending, and a later call replaces the earlier one. Example:
   * scheduleReconnect(3000) followed by scheduleReconnect(500) leaves only the 500 ms reconnect.
   */
  private fun scheduleReconnect(delayMs: Long) {
    if (!userEnabled || !reconnectWhenOnline) return
    cancelScheduledReconnect()
    reconnectTimer.schedule(delayMs) {
      mainHandler.post { requestConnect() }
    }
  }

  private fun cancelScheduledReconnect() {
    reconnectTimer.cancel()
  }

  /**
   * Invalidates pending probes and timers but keeps probeOkStep; cancelHealth also resets it.
   */
  private fun cancelHealthTimersOnly() {
    healthGeneration.incrementAndGet()
    healthTimer.cancel()
    interruptProbeThread()
  }

  private fun cancelHealth() {
    cancelHealthTimersOnly()
    resetProbeOkStep()
  }

  private fun interruptProbeThread() {
    probeThread?.interrupt()
    probeThread = null
  }

  /**
   * Incrementing the generation makes a running switch thread stop at its next check without
   * closing the core or TUN. The channel is republished only if a switch was actually in progress.
   */
  private fun cancelSwitch() {
    val hadSwitch = switching
    switchGeneration.incrementAndGet()
    switchThread?.interrupt()
    switchThread = null
    if (hadSwitch) {
      switching = false
      VpnConnectionState.publishChannel(activeChannel)
    }
  }

  /**
   * Creates a new VpnSettingsStore on each call. The stored minutes are converted to ms, so 30
   * gives 1_800_000.
   */
  private fun refreshConfigsFromStore() {
    val snap = VpnSettingsStore(service.applicationContext).loadSnapshot()
    primaryJson = snap.primaryJson
    secondaryJson = snap.secondaryJson
    tunnelJson = snap.tunnelJson
    allowedAppKeywords = snap.allowedAppKeywords
    preferPrimaryAfterSecondaryMs = snap.preferPrimaryAfterSecondaryMin * 60_000L
  }

  /**
   * Non-null means a listener is registered; the lambda returned by registerListener removes it.
   */
  private var unregisterNetworkListener: (() -> Unit)? = null

  private fun ensureNetworkListener() {
    if (unregisterNetworkListener != null) return
    unregisterNetworkListener = NetworkChecker.registerListener(
      service,
      onOnline = { onInternetRestored() },
      onOffline = { onInternetLost() },
      onNetworkChanged = { onUnderlyingNetworkChanged() }
    )
  }

  private fun stopNetworkListener() {
    unregisterNetworkListener?.invoke()
    unregisterNetworkListener = null
  }

  /**
   * Incrementing the generation makes isCurrentAttempt false for the running connect, and its
   * result is later handled as stale.
   */
  private fun cancelConnectAttempts() {
    connectGeneration.incrementAndGet()
    connectThread?.interrupt()
    connectThread = null
    connecting = false
  }

  /**
   * Unlike releaseTunnel, it also stops probing and clears tunnelUp.
   */
  private fun stopTunnel() {
    cancelHealth()
    tunnelUp = false
    releaseTunnel()
  }

  /**
   * Clears park and recovery state in coreRecovery and stops the core and TUN; tunnelUp and health
   * timers are left to the caller.
   */
  private fun releaseTunnel() {
    fullReconnectAfterPark = false
    parkedAtElapsedMs = 0L
    coreRecovery.clearParked()
    coreRecovery.invalidate()
    XrayCore.stopSilently()
    tunnel.close()
  }

  private fun stopSession(stopService: Boolean) {
    // compareAndSet turns a nested call, such as one from a callback fired during teardown, into a
    // no-op.
    if (!stopping.compareAndSet(false, true)) return
    try {
      upstreamDirty = false
      fullReconnectAfterPark = false
      parkedAtElapsedMs = 0L
      probeFailCount = 0
      awaitingFirstProbe = false
      coreRecovery.invalidate()
      coreRecovery.clearParked()
      cancelHealth()
      cancelScheduledReconnect()
      cancelConnectAttempts()
      cancelSwitch()
      stopNetworkListener()
      releaseTunnel()
      tunnelUp = false
      connecting = false
      switching = false
      publishUiState()
      notifier.dismiss()
      VpnConnectionState.resetChannel()
    } finally {
      stopping.set(false)
      if (stopService) onStopService()
    }
  }

  /**
   * A parked core is shown as connecting, not as up; waitingReconnect is reported only when no
   * connect, switch or park is in progress.
   */
  private fun publishUiState() {
    val state = ConnectionStateMapper.map(
      userEnabled = userEnabled,
      connecting = connecting || switching || coreParked,
      tunnelUp = tunnelUp && !coreParked,
      waitingReconnect = reconnectWhenOnline &&
        userEnabled &&
        !tunnelUp &&
        !connecting &&
        !switching &&
        !coreParked,
      hasInternet = NetworkChecker.hasInternet(service)
    )
    VpnConnectionState.publish(state)
    notifier.sync(state)
  }
}
