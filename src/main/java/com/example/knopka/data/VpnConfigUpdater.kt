package com.example.knopka.data

/** Скачивает JSON-конфиги с update URL и сохраняет в хранилище. */
object VpnConfigUpdater {

    suspend fun fetchConfigs(
        store: VpnSettingsStore,
        clearWhenEmpty: Boolean = true,
    ): ConfigFetchResult {
        // A blank stored URL falls back to the same address as the snapshot default, so clearing
        // the field never disables fetching.
        val url = store.loadSnapshot().updateUrl.ifBlank { "https://vpn-updates.example/update" }
        return store.fetchAndUpdateConfigs(
            updateUrl = url,
            clearWhenEmpty = clearWhenEmpty,
        )
    }
}
