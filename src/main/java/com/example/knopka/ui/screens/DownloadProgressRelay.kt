/*
 * Passes one download progress value straight to the given callback, unchanged.
 */
package com.example.knopka.ui.screens

import com.example.knopka.data.AppApkUpdater

internal suspend fun relayDownloadProgress(
    progress: AppApkUpdater.DownloadProgress,
    onProgress: (AppApkUpdater.DownloadProgress) -> Unit,
) {
    onProgress(progress)
}
