/*
 * Shows two full-screen states around an app update: a spinner while an update check runs, and a
 * blocking screen that offers only an "update" button. The button calls runUpdate, which launches
 * AppApkInstall.run in the screen's coroutine scope, sends download progress into screen state,
 * and records the running Job so that repeated taps start nothing new. If installing from unknown
 * sources must be allowed first, a system settings screen opens. When the user returns, the update
 * starts again only on Android O and above and only if the permission is now granted. While the
 * job is active, the button gives way to a percentage bar when a progress fraction is known, and
 * to a spinner otherwise.
 */
package com.example.knopka.ui.screens

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.knopka.data.AppApkInstall
import com.example.knopka.data.AppApkUpdater
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.ui.components.KnopkaActionButton
import com.example.knopka.ui.theme.KnopkaColors
import com.example.knopka.ui.theme.knopkaScreenBackground
import com.example.knopka.ui.theme.knopkaScreenInsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Takes no input and holds no state. It only draws a centred spinner and the checking message on
 * the shared screen background and insets.
 */
@Composable
fun CheckingUpdateScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .knopkaScreenBackground()
            .knopkaScreenInsets(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = KnopkaColors.Muted,
                strokeWidth = 2.dp,
            )
            Text(
                text = "Проверка обновления…",
                style = MaterialTheme.typography.bodyLarge,
                color = KnopkaColors.Muted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
fun ForceUpdateScreen(settingsStore: VpnSettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no progress to show. runUpdate resets it to null in its finally block, so a
    // finished, failed or cancelled run leaves no stale bar behind.
    var downloadProgress by remember {
        mutableStateOf<AppApkUpdater.DownloadProgress?>(null)
    }
    // runUpdate sets this right after launching, and the job's completion handler sets it back to
    // null. isUpdatingState is computed from it.
    var updateJob by remember { mutableStateOf<Job?>(null) }
    // Derived from the job rather than a separate flag, so it can never disagree with whether work
    // is actually running. As State it lets runUpdate, called from callbacks created in earlier
    // compositions, read the latest value, even before the screen recomposes.
    val isUpdatingState = remember { derivedStateOf { updateJob?.isActive == true } }
    val isUpdating = isUpdatingState.value

    // Back navigation is swallowed: the user cannot leave this screen.
    BackHandler(enabled = true) { }

    // The settings screen's result is not used. Instead, the permission is checked again directly.
    // Below Android O the callback does nothing. onUnknownSourcesNeeded is empty on this path, so
    // a retry that still lacks permission cannot reopen settings in a loop.
    val unknownSourcesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.packageManager.canRequestPackageInstalls()
        ) {
            runUpdate(
                scope = scope,
                isUpdatingState = isUpdatingState,
                context = context,
                settingsStore = settingsStore,
                downloadProgress = { downloadProgress = it },
                updateJob = { job -> updateJob = job },
                onUnknownSourcesNeeded = { },
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .knopkaScreenBackground()
            .knopkaScreenInsets(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Требуется обновление",
                style = MaterialTheme.typography.titleLarge,
                color = KnopkaColors.Foreground,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Эта версия больше не поддерживается.\n" +
                    "Установите обновление, чтобы продолжить.",
                style = MaterialTheme.typography.bodyMedium,
                color = KnopkaColors.Muted,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))
            // While the job is active the button is gone, so it cannot be tapped again. runUpdate
            // also returns early in that case, for taps that land before the next recomposition.
            if (isUpdating) {
                val progress = downloadProgress
                val fraction = progress?.fraction
                // A null progress value, or one with no fraction, shows the indeterminate spinner
                // instead of a bar.
                if (fraction != null) {
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth(),
                        color = KnopkaColors.Foreground,
                        trackColor = KnopkaColors.FieldBorder,
                    )
                    Spacer(Modifier.height(12.dp))
                    // toInt truncates rather than rounds. For example, a fraction of 0.457 gives
                    // 45.7 and shows "45%"; a value just under 1.0 still shows "99%".
                    Text(
                        text = "${(fraction * 100).toInt()}%",
                        style = MaterialTheme.typography.labelSmall,
                        color = KnopkaColors.Muted,
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = KnopkaColors.Muted,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Загрузка…",
                        style = MaterialTheme.typography.labelSmall,
                        color = KnopkaColors.Muted,
                    )
                }
            } else {
                KnopkaActionButton(
                    text = "Обновить",
                    onClick = {
                        runUpdate(
                            scope = scope,
                            isUpdatingState = isUpdatingState,
                            context = context,
                            settingsStore = settingsStore,
                            downloadProgress = { downloadProgress = it },
                            updateJob = { job -> updateJob = job },
                            onUnknownSourcesNeeded = {
                                val intent = AppApkUpdater.unknownSourcesSettingsIntent(context)
                                if (intent != null) {
                                    unknownSourcesLauncher.launch(intent)
                                }
                            },
                        )
                    },
                )
            }
        }
    }
}

/**
 * Used by both the button and the settings-return callback, so the two start an update the same
 * way. State is written only through the setter lambdas it is given, and the flag is read through
 * State, so the value is current when the call runs.
 */
private fun runUpdate(
    scope: CoroutineScope,
    isUpdatingState: State<Boolean>,
    context: Context,
    settingsStore: VpnSettingsStore,
    downloadProgress: (AppApkUpdater.DownloadProgress?) -> Unit,
    updateJob: (Job?) -> Unit,
    onUnknownSourcesNeeded: () -> Unit,
) {
    // The second of two quick taps sees the job that the first tap stored at the end of its call,
    // and returns here.
    if (isUpdatingState.value) return
    val job = scope.launch {
        try {
            AppApkInstall.run(
                context = context,
                store = settingsStore,
                onProgress = { progress -> downloadProgress(progress) },
                onUnknownSourcesNeeded = onUnknownSourcesNeeded,
            )
        } finally {
            // This runs whether AppApkInstall.run returns, throws or is cancelled, for example
            // when the screen leaves composition and its scope is cancelled. Clearing progress
            // here means a later run starts from the spinner, not from an old fraction.
            downloadProgress(null)
        }
    }
    // The job is published before the completion handler is attached, so the handler's null is
    // always the last value written.
    updateJob(job)
    // If the job has already completed by this point, invokeOnCompletion runs the handler at once.
    // Either way updateJob ends as null and the button comes back.
    job.invokeOnCompletion { updateJob(null) }
}
