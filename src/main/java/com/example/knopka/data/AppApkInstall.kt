/*
 * Reads the saved APK link from the store and passes it to AppApkUpdater.downloadAndInstall,
 * forwarding download progress through onProgress. An empty link fails at once, before any
 * download starts. Other failures are reported either through onUnknownSourcesNeeded or through a
 * long toast on the main thread.
 */
package com.example.knopka.data

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Обновление APK из сети. */
object AppApkInstall {
    suspend fun run(
        context: Context,
        store: VpnSettingsStore,
        onProgress: suspend (AppApkUpdater.DownloadProgress) -> Unit = {},
        onUnknownSourcesNeeded: () -> Unit = {},
    ): Result<Unit> {
        val url = store.savedApkUrl()
        if (url.isEmpty()) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Ссылка на APK не задана", Toast.LENGTH_LONG).show()
            }
            return Result.failure(IllegalStateException("Ссылка на APK не задана"))
        }
        // The updater's result is returned unchanged, because `also` only adds side effects. An
        // error is routed by its message text: a message containing the unknown-sources phrase
        // calls onUnknownSourcesNeeded and shows no toast.
        return AppApkUpdater.downloadAndInstall(context, url, onProgress).also { result ->
            result.exceptionOrNull()?.let { error ->
                val msg = error.message.orEmpty()
                if (msg.contains("неизвестных источников")) {
                    onUnknownSourcesNeeded()
                } else {
                    // The toast is posted through Dispatchers.Main so it runs on the main thread.
                    // A null or blank error message falls back to the generic text.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            msg.ifBlank { "Не удалось обновить приложение" },
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
    }
}
