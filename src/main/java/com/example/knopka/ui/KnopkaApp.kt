/*
 * Decides on each launch whether the user sees a checking screen, a forced-update screen or the
 * normal menu, and switches between the main, settings and logs screens. Two saveable values hold
 * the shared state: the gate and the current screen. The private helpers below only change these
 * two values, reading the pending force-update flags kept in the settings store. A config can
 * arrive from a launch or later deep link, from the startup fetch, or from the background
 * auto-updater, and the first two paths end in applyFetchResult.
 */
package com.example.knopka.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.knopka.BuildConfig
import com.example.knopka.data.ConfigFetchResult
import com.example.knopka.data.ConfigUpdateOutcome
import com.example.knopka.data.UpdateDeepLink
import com.example.knopka.data.VpnConfigAutoUpdate
import com.example.knopka.data.VpnConfigUpdater
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.ui.screens.CheckingUpdateScreen
import com.example.knopka.ui.screens.ForceUpdateScreen
import com.example.knopka.ui.screens.LogsScreen
import com.example.knopka.ui.screens.PulseScreen
import com.example.knopka.ui.screens.SettingsScreen
import com.example.knopka.ui.state.ConnectionState
import com.example.knopka.ui.theme.KnopkaColors
import com.example.knopka.vpn.KnopkaVpnService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull

/**
 * Root composable. The launch URL comes from the caller, and onLaunchDeepLinkAccepted is called
 * once that exact URL has been attempted, whether or not it succeeded.
 */
@Composable
fun KnopkaApp(
    launchDeepLinkUrl: String? = null,
    onLaunchDeepLinkAccepted: () -> Unit = {},
) {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    // Built once per composition from the application context, and records the current version
    // code when it is created.
    val settingsStore = remember {
        VpnSettingsStore(context.applicationContext).also { store ->
            store.onAppVersionLaunched(BuildConfig.VERSION_CODE)
        }
    }
    // Worked cases: with no launch link and an interval of 0, the gate starts Ready; with a launch
    // link, or with an interval such as 30, it starts Checking. rememberSaveable restores the
    // saved value after recreation and skips this calculation.
    val gate = rememberSaveable {
        // При обычном старте (не диплинк) и выключенном авто-обновлении сразу показываем меню.
        // Иначе начинаем с проверки: либо диплинк придёт в этом же холодном старте, либо
        // есть авто-обновление, и имеет смысл показать его результат.
        mutableStateOf(
            if (launchDeepLinkUrl == null &&
                settingsStore.loadSnapshot().updateIntervalMinutes <= 0
            ) {
                AppGate.Ready
            } else {
                AppGate.Checking
            }
        )
    }
    val screen = rememberSaveable { mutableStateOf(AppScreen.Main) }
    // A counter rather than a boolean: each increment changes the key of the auto-hide effect
    // below, which restarts the four-second timer. It is not saveable, so the banner does not
    // survive recreation.
    val installedNotice = remember { mutableIntStateOf(0) }
    val pendingDeepLinkUrl = rememberPendingUpdateDeepLink(activity, launchDeepLinkUrl)

    val lifecycleOwner = LocalLifecycleOwner.current
    // Wrapped in rememberUpdatedState so the observer, registered only once, always calls the
    // latest lambda. The check acts only on a Ready gate with the VPN off, so it never interrupts
    // startup checking or a live session.
    val onAppOpened = rememberUpdatedState {
        if (gate.value == AppGate.Ready && !vpnConnected()) {
            if (settingsStore.pendingHardForceUpdate()) {
                showHardUpdate(context, screen, gate)
            } else if (settingsStore.pendingForceUpdate()) {
                requireForceUpdate(gate, screen)
            }
        }
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                onAppOpened.value()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Also runs the check at once when the owner is already at least STARTED at the moment of
        // registration.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            onAppOpened.value()
        }
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(Unit) {
        // Background fetches only act on a hard update, and they do so even while the VPN is up,
        // because showHardUpdate disconnects it. A soft update waits for the next ON_START.
        VpnConfigAutoUpdate.setOnConfigFetched {
            if (settingsStore.pendingHardForceUpdate()) {
                showHardUpdate(context, screen, gate)
            }
        }
        onDispose {
            VpnConfigAutoUpdate.setOnConfigFetched(null)
        }
    }

    LaunchedEffect(Unit) {
        // Seeds the pending slot with the launch URL unless some URL is already pending.
        if (launchDeepLinkUrl != null && pendingDeepLinkUrl.value == null) {
            pendingDeepLinkUrl.value = launchDeepLinkUrl
        }

        // Startup work runs only from Checking; a gate that starts Ready or ForceUpdate goes
        // straight to collecting links.
        if (gate.value == AppGate.Checking) {
            val launchUrl = pendingDeepLinkUrl.value
            val consumed = launchUrl != null && consumeDeepLink(
                pendingDeepLinkUrl = pendingDeepLinkUrl,
                settingsStore = settingsStore,
                launchDeepLinkUrl = launchDeepLinkUrl,
                onLaunchDeepLinkAccepted = onLaunchDeepLinkAccepted,
                context = context,
                installedNotice = installedNotice,
                gate = gate,
                screen = screen,
                url = launchUrl,
            )
            if (!consumed && gate.value == AppGate.Checking) {
                if (settingsStore.loadSnapshot().updateIntervalMinutes <= 0) {
                    // Авто-обновление выключено — проверять нечего.
                    gate.value = AppGate.Ready
                } else if (settingsStore.linkUpdatePaused()) {
                    // The saved-link update is paused, so nothing is fetched; an UNCHANGED result
                    // only re-evaluates the stored force-update flags.
                    applyFetchResult(
                        settingsStore = settingsStore,
                        gate = gate,
                        context = context,
                        screen = screen,
                        result = ConfigFetchResult(
                            ConfigUpdateOutcome.UNCHANGED,
                        ),
                    )
                } else {
                    val result = VpnConfigUpdater.fetchConfigs(settingsStore)
                    // A link that arrived while the fetch was suspended takes precedence; the
                    // fetch result is applied only when there is no such link or applying it
                    // failed.
                    val lateUrl = pendingDeepLinkUrl.value
                    if (lateUrl == null || !consumeDeepLink(
                            pendingDeepLinkUrl = pendingDeepLinkUrl,
                            settingsStore = settingsStore,
                            launchDeepLinkUrl = launchDeepLinkUrl,
                            onLaunchDeepLinkAccepted = onLaunchDeepLinkAccepted,
                            context = context,
                            installedNotice = installedNotice,
                            gate = gate,
                            screen = screen,
                            url = lateUrl,
                        )
                    ) {
                        applyFetchResult(
                            settingsStore = settingsStore,
                            gate = gate,
                            context = context,
                            screen = screen,
                            result = result,
                        )
                    }
                }
            }
        }

        // After startup, every later non-null pending URL is consumed for as long as this
        // composition lives.
        snapshotFlow { pendingDeepLinkUrl.value }
            .filterNotNull()
            .collect { url ->
                consumeDeepLink(
                    pendingDeepLinkUrl = pendingDeepLinkUrl,
                    settingsStore = settingsStore,
                    launchDeepLinkUrl = launchDeepLinkUrl,
                    onLaunchDeepLinkAccepted = onLaunchDeepLinkAccepted,
                    context = context,
                    installedNotice = installedNotice,
                    gate = gate,
                    screen = screen,
                    url = url,
                )
            }
    }

    // Keyed on the counter: at 1 it hides after 4 s; a second install within that window sets 2,
    // cancels the old wait and hides 4 s after the second install.
    LaunchedEffect(installedNotice.intValue) {
        if (installedNotice.intValue != 0) {
            delay(4_000)
            installedNotice.intValue = 0
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        when (gate.value) {
            AppGate.Checking -> CheckingUpdateScreen()
            AppGate.ForceUpdate -> ForceUpdateScreen(settingsStore = settingsStore)
            AppGate.Ready -> {
                // Enabled only off the main screen, so on Main the system handles back.
                BackHandler(enabled = screen.value != AppScreen.Main) {
                    screen.value = AppScreen.Main
                }
                when (screen.value) {
                    // Links applied from the main screen pass showNotice = false, so they never
                    // show the banner.
                    AppScreen.Main -> PulseScreen(
                        settingsStore = settingsStore,
                        onOpenSettings = { screen.value = AppScreen.Settings },
                        onOpenLogs = { screen.value = AppScreen.Logs },
                        onHardForceUpdate = {
                            showHardUpdate(context, screen, gate)
                        },
                        onApplyUpdateLink = { url ->
                            consumeDeepLink(
                                pendingDeepLinkUrl = pendingDeepLinkUrl,
                                settingsStore = settingsStore,
                                launchDeepLinkUrl = launchDeepLinkUrl,
                                onLaunchDeepLinkAccepted = onLaunchDeepLinkAccepted,
                                context = context,
                                installedNotice = installedNotice,
                                gate = gate,
                                screen = screen,
                                url = url,
                                showNotice = false,
                            )
                        },
                    )
                    // After settings are saved the background auto-updater is restarted.
                    AppScreen.Settings -> SettingsScreen(
                        store = settingsStore,
                        onBack = { screen.value = AppScreen.Main },
                        onSettingsSaved = { VpnConfigAutoUpdate.restart(context) },
                    )
                    AppScreen.Logs -> LogsScreen(onBack = { screen.value = AppScreen.Main })
                }
            }
        }

        // Drawn after the gate content, so it overlays any gate at the bottom centre.
        if (installedNotice.intValue != 0) {
            ConfigInstalledNotice(
                onDismiss = { installedNotice.intValue = 0 },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Any connection state other than OFF counts as connected.
 */
private fun vpnConnected(): Boolean = KnopkaVpnService.connectionState.value != ConnectionState.OFF

/**
 * Soft update: while the VPN is connected it never blocks the user, and it only releases a
 * Checking gate so startup cannot hang. The ON_START check repeats it once the VPN is off.
 */
private fun requireForceUpdate(
    gate: MutableState<AppGate>,
    screen: MutableState<AppScreen>,
) {
    if (vpnConnected()) {
        if (gate.value == AppGate.Checking) gate.value = AppGate.Ready
        return
    }
    screen.value = AppScreen.Main
    gate.value = AppGate.ForceUpdate
}

/**
 * Hard update: stops auto-update and disconnects before blocking, whatever the VPN state. The
 * screen is reset to Main so a later Ready gate lands there.
 */
private fun showHardUpdate(
    context: Context,
    screen: MutableState<AppScreen>,
    gate: MutableState<AppGate>,
) {
    VpnConfigAutoUpdate.stop(context)
    KnopkaVpnService.disconnect(context)
    screen.value = AppScreen.Main
    gate.value = AppGate.ForceUpdate
}

/**
 * Moves only Checking or ForceUpdate to Ready. This clears a force-update gate once no flag is
 * pending any more, for example after a newly installed config.
 */
private fun markReady(gate: MutableState<AppGate>) {
    if (gate.value == AppGate.Checking || gate.value == AppGate.ForceUpdate) {
        gate.value = AppGate.Ready
    }
}

/**
 * A failed fetch only leaves Checking and keeps an already shown ForceUpdate gate. Otherwise the
 * priority is: hard update first, then soft update, then Ready.
 */
private fun applyFetchResult(
    settingsStore: VpnSettingsStore,
    gate: MutableState<AppGate>,
    context: Context,
    screen: MutableState<AppScreen>,
    result: ConfigFetchResult,
) {
    if (result.outcome == ConfigUpdateOutcome.FAILED) {
        if (gate.value == AppGate.Checking) gate.value = AppGate.Ready
        return
    }
    when {
        settingsStore.pendingHardForceUpdate() -> showHardUpdate(context, screen, gate)
        settingsStore.pendingForceUpdate() -> requireForceUpdate(gate, screen)
        else -> markReady(gate)
    }
}

/**
 * Returns false only when applying the link failed, so callers can fall back to the normal fetch;
 * on success it applies the same gate rules as a fetch.
 */
private suspend fun consumeDeepLink(
    pendingDeepLinkUrl: MutableState<String?>,
    settingsStore: VpnSettingsStore,
    launchDeepLinkUrl: String?,
    onLaunchDeepLinkAccepted: () -> Unit,
    context: Context,
    installedNotice: MutableIntState,
    gate: MutableState<AppGate>,
    screen: MutableState<AppScreen>,
    url: String,
    showNotice: Boolean = true,
): Boolean {
    // Whether the link sets a channel is read from the URL itself, before the link is applied.
    val channelLink = UpdateDeepLink.installsChannel(url)
    val result = applyUpdateDeepLink(pendingDeepLinkUrl, settingsStore, url)
    // Called before the failure check, so the launch URL is acknowledged even when applying it
    // fails.
    if (url == launchDeepLinkUrl) {
        onLaunchDeepLinkAccepted()
    }
    if (result.outcome == ConfigUpdateOutcome.FAILED) {
        return false
    }
    if (channelLink) {
        // Ссылка установила канал — на час приостанавливаем обновление по сохранённой ссылке.
        settingsStore.pauseLinkUpdate(VpnSettingsStore.CHANNEL_LINK_UPDATE_PAUSE_MS)
    }
    if (showNotice) {
        installedNotice.intValue += 1
    }
    applyFetchResult(
        settingsStore = settingsStore,
        gate = gate,
        context = context,
        screen = screen,
        result = result,
    )
    // Auto-update is restarted only on a Ready gate; with a force-update gate showing it stays as
    // the helpers left it.
    if (gate.value == AppGate.Ready) {
        VpnConfigAutoUpdate.restart(context)
    }
    return true
}

/**
 * Banner confirming an installed config; tapping it hides it at once.
 */
@Composable
private fun ConfigInstalledNotice(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters: the inset and outer padding make a margin outside the shape, and
    // clip comes before background and clickable so the fill and the touch area stay inside the
    // rounded corners. The last padding is the inner spacing around the text.
    Text(
        text = "Конфигурация добавлена",
        modifier = modifier
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(KnopkaColors.ActionSuccessBackground)
            .border(1.dp, KnopkaColors.ActionSuccessBorder, shape)
            .clickable(onClick = onDismiss)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        color = KnopkaColors.ActionSuccessText,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
    )
}
