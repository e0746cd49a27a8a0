/*
 * Keeps an update link waiting to be applied and applies it to the settings store. The composable
 * holds the link in saveable state, starting from an initial value and replaced by each new
 * activity intent that yields a link. The suspend function applies a given link and then clears
 * the pending one.
 */
package com.example.knopka.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.util.Consumer
import com.example.knopka.data.ConfigFetchResult
import com.example.knopka.data.UpdateDeepLink
import com.example.knopka.data.VpnSettingsStore

/**
 * Ожидающая ссылка обновления: начальная и пришедшая через [ComponentActivity.onNewIntent].
 */
@Composable
internal fun rememberPendingUpdateDeepLink(
    activity: ComponentActivity?,
    initialUrl: String? = null,
): MutableState<String?> {
    // The initialUrl is read only when no saved state exists, so recreation keeps the current
    // pending link.
    val pendingUrl = rememberSaveable { mutableStateOf(initialUrl) }
    DisposableEffect(activity) {
        if (activity == null) return@DisposableEffect onDispose { }
        val listener = Consumer<Intent> { intent ->
            val url = UpdateDeepLink.consumeIntent(activity, intent)
            // An intent without a link leaves any earlier pending link in place.
            if (url != null) pendingUrl.value = url
        }
        activity.addOnNewIntentListener(listener)
        onDispose { activity.removeOnNewIntentListener(listener) }
    }
    return pendingUrl
}

internal suspend fun applyUpdateDeepLink(
    pendingUrl: MutableState<String?>,
    store: VpnSettingsStore,
    url: String,
): ConfigFetchResult {
    val result = UpdateDeepLink.apply(store, url)
    // Clears only when unchanged, so a newer link that arrived while applying stays pending.
    if (pendingUrl.value == url) pendingUrl.value = null
    return result
}
