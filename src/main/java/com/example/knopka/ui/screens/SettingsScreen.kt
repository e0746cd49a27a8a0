/*
 * Renders an editable form for VPN settings: an update URL, an auto-update switch, an app keyword
 * filter and two Xray JSON configs. The starting values come from a single remembered
 * store.loadSnapshot() call, and each field keeps its own Compose state. save() sends all the
 * fields to store.saveConfigs. On success it copies the returned snapshot back into the fields, so
 * they show what the store kept. The save button's label and tone follow a SaveFeedback state:
 * flashFeedback sets it, a coroutine resets it to Idle after two seconds, and any edit clears it
 * early.
 */
package com.example.knopka.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.knopka.data.VpnConfigJson
import com.example.knopka.data.VpnSettingsSnapshot
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.ui.components.KnopkaActionButton
import com.example.knopka.ui.components.KnopkaBackButton
import com.example.knopka.ui.components.KnopkaButtonTone
import com.example.knopka.ui.components.KnopkaJsonField
import com.example.knopka.ui.components.KnopkaScreenTitle
import com.example.knopka.ui.components.KnopkaSectionLabel
import com.example.knopka.ui.components.KnopkaSelectField
import com.example.knopka.ui.components.KnopkaTextField
import com.example.knopka.ui.theme.knopkaFormScreenBackground
import com.example.knopka.ui.theme.knopkaScreenInsets

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * How long Saved or Error stays on the button before the coroutine in flashFeedback sets it back
 * to Idle.
 */
private const val BUTTON_FEEDBACK_MS = 2_000L
private const val SAVE_LABEL = "Сохранить"
private const val SAVED_LABEL = "Сохранено"
private const val ERROR_LABEL = "Ошибка"

/**
 * Zero or a negative count means auto-update is off and any positive count means on, e.g. 0 gives
 * off and 30 gives on.
 */
private fun isAutoUpdateOn(minutes: Int): Boolean = minutes > 0

/**
 * Its two results are the same strings as options 0 and 1 of the select field below, so the shown
 * label matches the index that onSelected receives.
 */
private fun autoUpdateLabel(minutes: Int): String =
    if (isAutoUpdateOn(minutes)) "Включено" else "Выключено"

@Composable
fun SettingsScreen(
    store: VpnSettingsStore,
    onBack: () -> Unit,
    onSettingsSaved: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // remember keeps this from reloading on each recomposition, so loadSnapshot runs once each
    // time the screen enters composition.
    val initial = remember { store.loadSnapshot() }

    var primaryJsonText by remember { mutableStateOf(initial.primaryJson) }
    var secondaryJsonText by remember { mutableStateOf(initial.secondaryJson) }
    var updateUrl by remember { mutableStateOf(initial.updateUrl) }
    // A negative stored interval is clamped to 0, so the form holds only 0 (off) or a positive
    // count.
    var updateIntervalMinutes by remember { mutableIntStateOf(initial.updateIntervalMinutes.coerceAtLeast(0)) }
    var allowedAppKeywords by remember { mutableStateOf(initial.allowedAppKeywords) }
    var primaryJsonError by remember { mutableStateOf<String?>(null) }
    var secondaryJsonError by remember { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf(SaveFeedback.Idle) }
    // Holds the pending reset coroutine so that a new flash or an edit can cancel it before it
    // overwrites a newer state.
    var feedbackJob by remember { mutableStateOf<Job?>(null) }

    // Cancels a pending reset when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { feedbackJob?.cancel() }
    }

    val buttonLabel = when (feedback) {
        SaveFeedback.Saved -> SAVED_LABEL
        SaveFeedback.Error -> ERROR_LABEL
        SaveFeedback.Idle -> SAVE_LABEL
    }
    val buttonTone = when (feedback) {
        SaveFeedback.Saved -> KnopkaButtonTone.Success
        SaveFeedback.Error -> KnopkaButtonTone.Error
        SaveFeedback.Idle -> KnopkaButtonTone.Default
    }

    // Called on every edit, so a stale Saved or Error label disappears as soon as the user changes
    // something.
    fun clearFeedback() {
        feedbackJob?.cancel()
        feedback = SaveFeedback.Idle
    }

    // Cancelling first means two saves in a row restart the two-second timer, instead of the
    // earlier job resetting the newer state. Passing Idle starts no timer.
    fun flashFeedback(next: SaveFeedback) {
        feedbackJob?.cancel()
        feedback = next
        if (next != SaveFeedback.Idle) {
            feedbackJob = scope.launch {
                delay(BUTTON_FEEDBACK_MS)
                feedback = SaveFeedback.Idle
            }
        }
    }

    fun disableAutoUpdate() {
        updateIntervalMinutes = 0
        clearFeedback()
    }

    // An existing positive interval is kept, e.g. 45 stays 45. Only 0 is replaced by the store's
    // default.
    fun enableAutoUpdate() {
        if (updateIntervalMinutes <= 0) {
            updateIntervalMinutes = VpnSettingsStore.DEFAULT_UPDATE_INTERVAL_MIN
        }
        clearFeedback()
    }

    // The error fields are not touched here, because save() has already cleared them before
    // calling the store.
    fun applySnapshot(snapshot: VpnSettingsSnapshot) {
        primaryJsonText = snapshot.primaryJson
        secondaryJsonText = snapshot.secondaryJson
        allowedAppKeywords = snapshot.allowedAppKeywords
        updateUrl = snapshot.updateUrl
        updateIntervalMinutes = snapshot.updateIntervalMinutes.coerceAtLeast(0)
    }

    // Shows the error under the first JSON field that fails to parse, falling back to the primary one.
    fun applySaveError(message: String) {
        when {
            // Blank texts are skipped, so an empty field never receives the message. The parse is
            // rerun here only to pick a field; the message text itself comes from the store's
            // failure.
            primaryJsonText.isNotBlank() &&
                runCatching { VpnConfigJson.normalize(primaryJsonText) }.isFailure ->
                primaryJsonError = message
            secondaryJsonText.isNotBlank() &&
                runCatching { VpnConfigJson.normalize(secondaryJsonText) }.isFailure ->
                secondaryJsonError = message
            else -> primaryJsonError = message
        }
        flashFeedback(SaveFeedback.Error)
    }

    // Clears both field errors and any feedback first, so each save starts from a clean state.
    fun save() {
        primaryJsonError = null
        secondaryJsonError = null
        clearFeedback()

        // saveConfigs returns a Result. On success, every field is replaced with whatever the
        // returned snapshot holds, including the interval clamped to 0 or above.
        store.saveConfigs(
            primaryJsonRaw = primaryJsonText,
            secondaryJsonRaw = secondaryJsonText,
            allowedAppKeywords = allowedAppKeywords,
            updateIntervalMinutes = updateIntervalMinutes,
            updateUrl = updateUrl,
        ).onSuccess { snapshot ->
            applySnapshot(snapshot)
            // Runs only on success, after the fields already show the stored values and before the
            // Saved flash starts.
            onSettingsSaved()
            flashFeedback(SaveFeedback.Saved)
        }.onFailure { error ->
            applySaveError(error.message ?: "Неверный JSON")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .knopkaFormScreenBackground()
            .knopkaScreenInsets()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        KnopkaBackButton(onClick = onBack)
        KnopkaScreenTitle(
            text = "Настройки VPN",
            modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
        )

        // weight(1f) makes this inner column take the space left over and scroll inside it, so the
        // save button below stays on screen. imePadding on the outer column shrinks that space
        // while the keyboard is open.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            KnopkaSectionLabel(text = "Автообновление конфигурации")

            KnopkaTextField(
                value = updateUrl,
                onValueChange = {
                    updateUrl = it
                    clearFeedback()
                },
                label = "Ссылка на конфигурацию",
                hint = "https://config.example/update",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )

            KnopkaSelectField(
                label = "Автообновление",
                selectedLabel = autoUpdateLabel(updateIntervalMinutes),
                options = listOf("Выключено", "Включено"),
                onSelected = { index ->
                    if (index == 0) disableAutoUpdate() else enableAutoUpdate()
                },
            )

            Spacer(Modifier.height(4.dp))
            KnopkaSectionLabel(text = "Приложения")

            // Editing the keywords also sets the interval to 0, so the selector shows off until
            // the user switches it back on.
            KnopkaTextField(
                value = allowedAppKeywords,
                onValueChange = {
                    allowedAppKeywords = it
                    disableAutoUpdate()
                },
                label = "Приложения через VPN",
                hint = "telegram;youtube;whatsapp;instagram",
                supportingText = "Ключевые слова через ; — ищутся в package name. Пусто = все приложения.",
            )

            Spacer(Modifier.height(4.dp))
            KnopkaSectionLabel(text = "Xray JSON")

            // Typing clears only this field's error and, like a keyword edit, turns auto-update
            // off. A save failure can set the error again through applySaveError.
            KnopkaJsonField(
                label = "Primary",
                value = primaryJsonText,
                onValueChange = {
                    primaryJsonText = it
                    primaryJsonError = null
                    disableAutoUpdate()
                },
                error = primaryJsonError,
            )
            // Same rules as the primary field, acting on the secondary text and error.
            KnopkaJsonField(
                label = "Secondary",
                value = secondaryJsonText,
                onValueChange = {
                    secondaryJsonText = it
                    secondaryJsonError = null
                    disableAutoUpdate()
                },
                error = secondaryJsonError,
            )

            Spacer(Modifier.height(8.dp))
        }

        // The confetti flag is true only while feedback is Saved, which lasts two seconds after a
        // successful save unless an edit clears it sooner.
        KnopkaActionButton(
            text = buttonLabel,
            onClick = ::save,
            modifier = Modifier.padding(top = 16.dp),
            tone = buttonTone,
            playSuccessConfetti = feedback == SaveFeedback.Saved,
        )
    }
}
