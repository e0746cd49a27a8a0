package com.example.knopka.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.knopka.data.UpdateDeepLink
import com.example.knopka.data.VpnConfigUpdater
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.ui.components.KnopkaActionButton
import com.example.knopka.ui.state.ConnectionState
import com.example.knopka.ui.theme.KnopkaColors
import com.example.knopka.ui.theme.knopkaScreenBackground
import com.example.knopka.vpn.KnopkaVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Главный экран: кнопка питания, свайп вверх — меню, двойной тап — вставка ссылки. */
@Composable
fun PulseScreen(
    settingsStore: VpnSettingsStore,
    onOpenSettings: () -> Unit,
    onOpenLogs: () -> Unit,
    onHardForceUpdate: () -> Unit,
    onApplyUpdateLink: suspend (String) -> Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connection = KnopkaVpnService.connectionState.collectAsState()
    val activeChannel by KnopkaVpnService.activeChannel.collectAsState()
    val connectedSince by KnopkaVpnService.connectedSinceElapsedMs.collectAsState()
    val menuVisible = remember { mutableStateOf(false) }
    val pasteMenuVisible = remember { mutableStateOf(false) }
    val pasteMenuAdded = remember { mutableStateOf(false) }
    val configFetchInProgress = remember { mutableStateOf(false) }
    val connectOnSecondary = remember { mutableStateOf(false) }
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            connectWithSnapshot(context, settingsStore, connectOnSecondary.value)
        }
    }
    val content = PulseScreenContent(
        onOpenSettings = onOpenSettings,
        // A fetch before the first connect shows as CONNECTING.
        buttonState = if (configFetchInProgress.value) ConnectionState.CONNECTING else connection.value,
        palette = activeChannel.buttonPalette(),
        connection = connection,
        settingsStore = settingsStore,
        context = context,
        vpnPermissionLauncher = vpnPermissionLauncher,
        scope = scope,
        onHardForceUpdate = onHardForceUpdate,
        menuVisible = menuVisible,
        pasteMenuVisible = pasteMenuVisible,
        pasteMenuAdded = pasteMenuAdded,
        connectedSinceElapsedMs = rememberUpdatedState(connectedSince ?: 0L),
        configFetchInProgress = configFetchInProgress,
        connectOnSecondary = connectOnSecondary,
    )
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .knopkaScreenBackground()
            .windowInsetsPadding(PulseScreenInsets()),
    ) {
        with(content) { Content() }
        if (menuVisible.value) {
            PulseSheet(onDismiss = { menuVisible.value = false }) {
                KnopkaActionButton(text = "Настройки", onClick = {
                    menuVisible.value = false
                    onOpenSettings()
                })
                KnopkaActionButton(text = "Логи", onClick = {
                    menuVisible.value = false
                    onOpenLogs()
                })
            }
        }
        if (pasteMenuVisible.value) {
            PasteMenu(pasteMenuVisible, pasteMenuAdded, scope, onApplyUpdateLink)
        }
    }
}

@Composable
private fun PasteMenu(
    pasteMenuVisible: MutableState<Boolean>,
    pasteMenuAdded: MutableState<Boolean>,
    scope: CoroutineScope,
    onApplyUpdateLink: suspend (String) -> Boolean,
) {
    val context = LocalContext.current
    val message = remember { mutableStateOf<String?>(null) }
    PulseSheet(onDismiss = { pasteMenuVisible.value = false }) {
        if (pasteMenuAdded.value) {
            SheetText("Конфигурация добавлена", KnopkaColors.ActionSuccessText)
        } else {
            message.value?.let { SheetText(it, KnopkaColors.ActionErrorText) }
            KnopkaActionButton(text = "Вставить ссылку", onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)?.coerceToText(context)?.toString()
                val link = UpdateDeepLink.findLink(text)
                if (link == null) {
                    message.value = "В буфере обмена нет ссылки knopka://"
                } else {
                    scope.launch {
                        if (onApplyUpdateLink(link)) {
                            pasteMenuAdded.value = true
                        } else {
                            message.value = "Не удалось применить ссылку"
                        }
                    }
                }
            })
        }
    }
}

/** A sheet at the bottom over a dimmed screen; a tap beside its buttons dismisses it. */
@Composable
private fun PulseSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(KnopkaColors.MenuSheetBackground, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
    }
}

@Composable
private fun SheetText(text: String, color: Color) {
    Text(text = text, color = color, style = MaterialTheme.typography.bodyLarge)
}

/** OFF asks for a connect; CONNECTING and ON disconnect. */
internal fun pulseScreenOnToggle(
    context: Context,
    connection: State<ConnectionState>,
    configFetchInProgress: MutableState<Boolean>,
    settingsStore: VpnSettingsStore,
    scope: CoroutineScope,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    connectOnSecondary: MutableState<Boolean>,
    onHardForceUpdate: () -> Unit,
) {
    when (connection.value) {
        ConnectionState.OFF -> pulseScreenRequestConnectOrFetchConfig(
            settingsStore,
            scope,
            context,
            vpnPermissionLauncher,
            connectOnSecondary,
            configFetchInProgress,
            onHardForceUpdate,
        )
        ConnectionState.CONNECTING, ConnectionState.ON -> KnopkaVpnService.disconnect(context)
    }
}

/**
 * Connects with the stored configs, asking for VPN permission first when needed; without a
 * config to connect with, fetches one and connects when it arrives.
 *
 * @param hasSecondarySavedConfig given when the secondary channel is asked for (the long hold);
 * null for a plain connect.
 */
internal fun pulseScreenRequestConnectOrFetchConfig(
    settingsStore: VpnSettingsStore,
    scope: CoroutineScope,
    context: Context,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    connectOnSecondary: MutableState<Boolean>,
    configFetchInProgress: MutableState<Boolean>,
    onHardForceUpdate: () -> Unit,
    hasSecondarySavedConfig: Boolean? = null,
) {
    connectOnSecondary.value = hasSecondarySavedConfig != null
    val hasConfig = hasSecondarySavedConfig ?: settingsStore.loadSnapshot().hasVpnConfig
    if (hasConfig) {
        requestConnect(context, settingsStore, vpnPermissionLauncher, connectOnSecondary.value)
        return
    }
    if (configFetchInProgress.value) return
    configFetchInProgress.value = true
    scope.launch {
        try {
            VpnConfigUpdater.fetchConfigs(settingsStore)
        } finally {
            configFetchInProgress.value = false
        }
        when {
            settingsStore.pendingHardForceUpdate() -> onHardForceUpdate()
            settingsStore.hasVpnConfig() ->
                requestConnect(context, settingsStore, vpnPermissionLauncher, connectOnSecondary.value)
        }
    }
}

private fun requestConnect(
    context: Context,
    settingsStore: VpnSettingsStore,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onSecondary: Boolean,
) {
    // The launcher connects on RESULT_OK.
    val permission = KnopkaVpnService.prepareIntent(context)
    if (permission != null) {
        vpnPermissionLauncher.launch(permission)
    } else {
        connectWithSnapshot(context, settingsStore, onSecondary)
    }
}

private fun connectWithSnapshot(context: Context, settingsStore: VpnSettingsStore, onSecondary: Boolean) {
    val snapshot = settingsStore.loadSnapshot()
    KnopkaVpnService.connect(
        context,
        primaryJson = snapshot.primaryJson,
        secondaryJson = snapshot.secondaryJson,
        tunnelJson = snapshot.tunnelJson,
        allowedAppKeywords = snapshot.allowedAppKeywords,
        startOnSecondary = onSecondary,
    )
}
