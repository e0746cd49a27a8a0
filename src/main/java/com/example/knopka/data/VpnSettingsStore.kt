/*
 * Keeps the VPN channel configs, allowed-app keywords, update schedule and app-update version
 * flags in one private SharedPreferences file, and reads them back as a VpnSettingsSnapshot.
 * Manual edits go through saveConfigs and saveUpdateSchedule. fetchAndUpdateConfigs downloads a
 * bundle through VpnConfigFetcher and parses it with VpnConfigBundle. It merges that bundle over
 * the snapshot taken before the fetch, then stores the interval, APK URL and need-update version.
 * The suspend fetch, channel-save and channel-clear methods share one Mutex in the companion, so
 * those read-compare-write sequences run one at a time across instances. pendingForceUpdate and
 * pendingHardForceUpdate rebuild an AppUpdateCheck from the installed, required and acknowledged
 * versions stored here.
 */
package com.example.knopka.data

import android.content.Context
import com.example.knopka.vpn.VpnConnectionState
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnSettingsStore(context: Context) {
    /**
     * Most writes use commit() so the caller learns at once whether the write stuck. The
     * bundle-derived interval, prefer-primary and APK fields use apply() instead.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Builds a fresh snapshot on each call, and readJsonOrEmpty re-normalizes both channel JSONs.
     * A missing tunnel key falls back to DefaultKnopkaTunnelConfig.JSON, and a negative
     * prefer-primary value is clamped to 0. The interval is returned exactly as stored.
     */
    fun loadSnapshot(): VpnSettingsSnapshot =
        VpnSettingsSnapshot(
            updateUrl = readUpdateUrl(),
            updateIntervalMinutes = prefs.getInt(KEY_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL_MIN),
            allowedAppKeywords = prefs.getString(KEY_ALLOWED_APPS, null).orEmpty(),
            primaryJson = readJsonOrEmpty(KEY_JSON_PRIMARY),
            secondaryJson = readJsonOrEmpty(KEY_JSON_SECONDARY),
            tunnelJson = prefs.getString(KEY_TUNNEL, null) ?: DefaultKnopkaTunnelConfig.JSON,
            preferPrimaryAfterSecondaryMin =
                prefs.getInt(
                    KEY_PREFER_PRIMARY_AFTER_SECONDARY_MIN,
                    DEFAULT_PREFER_PRIMARY_AFTER_SECONDARY_MIN,
                ).coerceAtLeast(0),
        )

    /**
     * Reads and normalizes the whole snapshot just to evaluate one property.
     */
    fun hasVpnConfig(): Boolean = loadSnapshot().hasVpnConfig

    /**
     * Returns an empty string, never null, when nothing is stored; callers use isNotEmpty or
     * isNotBlank to turn that back into absence.
     */
    fun savedApkUrl(): String = prefs.getString(KEY_APK_URL, null)?.trim().orEmpty()

    /** Последняя версия из config-json (если известна). */
    fun savedNeedUpdate(): Int? {
        if (!prefs.contains(KEY_LAST_NEED_UPDATE)) return null
        // A stored value of 0 or below is reported as null, the same as a missing key.
        return prefs.getInt(KEY_LAST_NEED_UPDATE, 0).takeIf { it > 0 }
    }

    @Synchronized
    fun appId(): String {
        // A blank stored id counts as missing. A new random UUID is then saved with commit(), so
        // later calls and fetch requests reuse it. @Synchronized stops two threads on the same
        // store from generating different ids.
        val existingAppId = prefs.getString(KEY_APP_ID, null)?.trim().orEmpty()
        if (existingAppId.isNotEmpty()) return existingAppId
        val generatedAppId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_APP_ID, generatedAppId).commit()
        return generatedAppId
    }

    /**
     * Any exception inside the block, from normalization or the failed commit, becomes a failed
     * Result before or instead of a write. The default updateUrl re-saves the current one. On
     * success the method returns the snapshot re-read from storage, not the raw inputs.
     */
    fun saveConfigs(
        primaryJsonRaw: String,
        secondaryJsonRaw: String,
        allowedAppKeywords: String,
        updateIntervalMinutes: Int,
        updateUrl: String = readUpdateUrl(),
    ): Result<VpnSettingsSnapshot> =
        runCatching {
            val primary = VpnConfigJson.normalizeOrEmpty(primaryJsonRaw)
            val secondary = VpnConfigJson.normalizeOrEmpty(secondaryJsonRaw)
            // All five fields go into one editor, so a failed commit leaves none of them changed.
            if (!prefs
                    .edit()
                    .putString(KEY_JSON_PRIMARY, primary)
                    .putString(KEY_JSON_SECONDARY, secondary)
                    .putString(KEY_ALLOWED_APPS, allowedAppKeywords.trim())
                    .putInt(KEY_UPDATE_INTERVAL, updateIntervalMinutes.coerceAtLeast(0))
                    .putString(KEY_UPDATE_URL, normalizeUpdateUrl(updateUrl))
                    .commit()
            ) {
                error("Не удалось сохранить настройки")
            }
            loadSnapshot()
        }

    /**
     * Сохраняет JSON одного канала (основного или резервного).
     */
    suspend fun saveChannelJson(
        primary: Boolean,
        normalizedJson: String,
    ): ConfigFetchResult =
        fetchMutex.withLock {
            // The JSON is normalized here whatever the caller did, and unparseable input fails
            // without touching storage. readJsonOrEmpty also normalizes, so a formatting-only
            // difference reports UNCHANGED and skips the write.
            val normalized =
                runCatching { VpnConfigJson.normalize(normalizedJson) }.getOrNull() ?: return@withLock ConfigFetchResult.failed()
            val key = if (primary) KEY_JSON_PRIMARY else KEY_JSON_SECONDARY
            val unchanged = normalized == readJsonOrEmpty(key)
            if (unchanged) return@withLock ConfigFetchResult(ConfigUpdateOutcome.UNCHANGED)
            if (!prefs.edit().putString(key, normalized).commit()) {
                return@withLock ConfigFetchResult.failed()
            }
            ConfigFetchResult(ConfigUpdateOutcome.UPDATED)
        }

    suspend fun clearChannelJson(primary: Boolean): ConfigFetchResult =
        fetchMutex.withLock {
            val key = if (primary) KEY_JSON_PRIMARY else KEY_JSON_SECONDARY
            // A whitespace-only value reads as empty, so it is removed quietly and reported
            // UNCHANGED. That removal's commit result does not affect the outcome.
            if (readJsonOrEmpty(key).isEmpty()) {
                if (prefs.contains(key)) prefs.edit().remove(key).commit()
                return@withLock ConfigFetchResult(ConfigUpdateOutcome.UNCHANGED)
            }
            if (!prefs.edit().remove(key).commit()) {
                return@withLock ConfigFetchResult.failed()
            }
            ConfigFetchResult(ConfigUpdateOutcome.UPDATED)
        }

    /**
     * Приостанавливает обновление по ссылке на [durationMs].
     */
    fun pauseLinkUpdate(durationMs: Long) {
        // Stores an absolute wall-clock deadline. A negative duration becomes 0, which means no
        // pause. Example: CHANNEL_LINK_UPDATE_PAUSE_MS (3 600 000) pauses updates for one hour
        // from now.
        val until = System.currentTimeMillis() + durationMs.coerceAtLeast(0)
        prefs.edit().putLong(KEY_LINK_UPDATE_PAUSED_UNTIL, until).commit()
    }

    fun linkUpdatePauseRemainingMs(): Long {
        val until = prefs.getLong(KEY_LINK_UPDATE_PAUSED_UNTIL, 0L)
        // Clamped so an expired or never-set deadline (default 0L) reads as 0 rather than a
        // negative remainder.
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun linkUpdatePaused(): Boolean = linkUpdatePauseRemainingMs() > 0L

    /** Сохраняет URL и интервал обновления и снимает паузу обновления по ссылке. */
    fun saveUpdateSchedule(
        updateUrl: String,
        updateIntervalMinutes: Int,
    ): VpnSettingsSnapshot {
        // Removing the pause deadline in the same commit makes the new schedule apply immediately.
        // The returned snapshot shows the URL in its normalized form.
        prefs
            .edit()
            .putString(KEY_UPDATE_URL, normalizeUpdateUrl(updateUrl))
            .putInt(KEY_UPDATE_INTERVAL, updateIntervalMinutes.coerceAtLeast(0))
            .remove(KEY_LINK_UPDATE_PAUSED_UNTIL)
            .commit()
        return loadSnapshot()
    }

    suspend fun fetchAndUpdateConfigs(
        updateUrl: String,
        clearWhenEmpty: Boolean = true,
    ): ConfigFetchResult =
        fetchMutex.withLock {
            // The snapshot taken before the fetch is the baseline for every change check below. It
            // also supplies the fallback for fields the bundle leaves out.
            val before = loadSnapshot()
            // The request carries the persistent appId and the active channel name. A network
            // failure, or a body VpnConfigBundle cannot parse, ends the call as failed with
            // nothing written.
            val fetchResult =
                VpnConfigFetcher.fetch(
                    url = normalizeUpdateUrl(updateUrl),
                    appId = appId(),
                    channel = VpnConnectionState.activeChannelName(),
                )
            val fetched = fetchResult.getOrNull() ?: return@withLock ConfigFetchResult.failed()
            val bundle = runCatching { VpnConfigBundle.parse(fetched) }.getOrNull() ?: return@withLock ConfigFetchResult.failed()
            val vpnOutcome =
                when {
                    // A bundle with no VPN fields either wipes the stored channels and keywords
                    // (clearWhenEmpty) or leaves them alone. A bundle with any VPN field is merged
                    // over the baseline.
                    !bundle.hasAny ->
                        if (clearWhenEmpty) clearVpnConfigsIfPresent(before) else ConfigUpdateOutcome.UNCHANGED
                    else ->
                        applyFetchedVpnFields(before, bundle).getOrElse {
                            return@withLock ConfigFetchResult.failed()
                        }
                }
            // Only clearVpnConfigsIfPresent can yield FAILED here, and on that path the settings
            // below are left untouched.
            if (vpnOutcome == ConfigUpdateOutcome.FAILED) {
                return@withLock ConfigFetchResult.failed()
            }
            // Interval and prefer-primary changes count as an update even when the VPN JSON is
            // unchanged. Each is compared with the baseline first, and saved whether or not it
            // changed.
            var settingsUpdated = false
            bundle.preferPrimaryAfterSecondaryMin?.let {
                settingsUpdated = settingsUpdated || it != before.preferPrimaryAfterSecondaryMin
                savePreferPrimaryAfterSecondaryMin(it)
            }
            bundle.updateIntervalMin?.let {
                settingsUpdated = settingsUpdated || it != before.updateIntervalMinutes
                saveUpdateIntervalMin(it)
            }
            // The APK URL and need-update fields are written before resolveAppUpdateFromBundle
            // runs. Because apply() updates the in-memory values at once, savedApkUrl() inside it
            // already sees this bundle's URL.
            saveApkUrlFromBundle(bundle)
            resolveAppUpdateFromBundle(bundle)
            // Example: VPN UNCHANGED with the interval going from 15 to 30 gives UPDATED. VPN
            // UNCHANGED with no settings change stays UNCHANGED.
            val outcome =
                when {
                    vpnOutcome == ConfigUpdateOutcome.UPDATED || settingsUpdated ->
                        ConfigUpdateOutcome.UPDATED
                    else -> vpnOutcome
                }
            ConfigFetchResult(outcome)
        }

    private fun applyFetchedVpnFields(
        before: VpnSettingsSnapshot,
        bundle: VpnConfigBundle.Parsed,
    ): Result<ConfigUpdateOutcome> =
        runCatching {
            // Each field follows one rule: a bundle value wins, otherwise a clear flag stores
            // empty, otherwise the baseline is kept. Any exception from normalizing the primary
            // fails the whole Result before the write.
            val primary =
                bundle.primary?.let { VpnConfigJson.normalize(it) }
                    ?: if (bundle.clearPrimary) "" else before.primaryJson
            val secondary =
                bundle.secondary?.let { VpnConfigJson.normalizeOrEmpty(it) }
                    ?: if (bundle.clearSecondary) "" else before.secondaryJson
            val apps =
                bundle.apps?.trim()
                    ?: if (bundle.clearApps) "" else before.allowedAppKeywords

            if (!prefs
                    .edit()
                    .putString(KEY_JSON_PRIMARY, primary)
                    .putString(KEY_JSON_SECONDARY, secondary)
                    .putString(KEY_ALLOWED_APPS, apps)
                    .commit()
            ) {
                error("Не удалось сохранить настройки")
            }
            when {
                // Rewriting values identical to the baseline still reports UNCHANGED.
                primary != before.primaryJson ||
                    secondary != before.secondaryJson ||
                    apps != before.allowedAppKeywords -> ConfigUpdateOutcome.UPDATED
                else -> ConfigUpdateOutcome.UNCHANGED
            }
        }

    private fun clearVpnConfigsIfPresent(before: VpnSettingsSnapshot): ConfigUpdateOutcome {
        // When neither a channel nor app keywords exist, nothing is written. Otherwise the three
        // keys are removed together, and a failed commit maps to FAILED.
        if (!before.hasVpnConfig && before.allowedAppKeywords.isEmpty()) {
            return ConfigUpdateOutcome.UNCHANGED
        }
        val cleared =
            prefs
                .edit()
                .remove(KEY_JSON_PRIMARY)
                .remove(KEY_JSON_SECONDARY)
                .remove(KEY_ALLOWED_APPS)
                .commit()
        return if (cleared) ConfigUpdateOutcome.UPDATED else ConfigUpdateOutcome.FAILED
    }

    private fun resolveAppUpdateFromBundle(bundle: VpnConfigBundle.Parsed) {
        resolveAppUpdateCheck(appUpdateCheckFromBundle(bundle))
    }

    /**
     * A bundle without app-update data becomes AppUpdateCheck.Unavailable. Otherwise the check is
     * marked available and carries the bundle's version, URL and force flag.
     */
    private fun appUpdateCheckFromBundle(bundle: VpnConfigBundle.Parsed): AppUpdateCheck =
        if (!bundle.hasAppUpdate) {
            AppUpdateCheck.Unavailable
        } else {
            AppUpdateCheck(
                available = true,
                needUpdate = bundle.needUpdate,
                apkUrl = bundle.apkUrl,
                forceUpdate = bundle.forceUpdate,
            )
        }

    /**
     * need_update и apk_url из config-json; URL APK берётся из проверки или из сохранённого.
     */
    private fun resolveAppUpdateCheck(check: AppUpdateCheck) {
        val need = check.needUpdate
        // Nothing is resolved without a positive required version.
        if (!check.available || need == null || need <= 0) return

        // This defaults to 0 before onAppVersionLaunched has run, so any positive need then
        // exceeds it. Example: installed 42 and need 40 means the app is current, so 40 is
        // recorded as acknowledged.
        val installed = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        if (installed >= need) {
            acknowledgeNeedUpdate(need)
            return
        }

        // A blank bundle URL falls back to the stored one before the hard-force test.
        val apkUrl =
            check.apkUrl?.trim()?.takeIf { it.isNotEmpty() }
                ?: savedApkUrl().takeIf { it.isNotEmpty() }
        val effective = check.copy(apkUrl = apkUrl)
        if (effective.requiresHardForceUpdate(installed)) {
            // Принудительное: подтверждение не записывается
            return
        }

        // Обычное: подтверждаем, если ещё не подтверждали
        if (!prefs.contains(KEY_ACKED_NEED_UPDATE)) {
            acknowledgeNeedUpdate(need)
        }
    }

    /**
     * Returns false until some acknowledgement exists. After that, requiresForceUpdate decides
     * from the acknowledged version, the installed version and the stored force flag.
     */
    fun pendingForceUpdate(): Boolean {
        val need = prefs.getInt(KEY_LAST_NEED_UPDATE, 0)
        if (need <= 0 || !prefs.contains(KEY_ACKED_NEED_UPDATE)) return false
        val installed = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        val acked = prefs.getInt(KEY_ACKED_NEED_UPDATE, 0)
        return AppUpdateCheck(
            available = true,
            needUpdate = need,
            apkUrl = savedApkUrl().takeIf { it.isNotBlank() },
            forceUpdate = prefs.getBoolean(KEY_FORCE_UPDATE, false),
        ).requiresForceUpdate(acked, installed)
    }

    /**
     * Unlike pendingForceUpdate, this requires the stored force flag but no acknowledgement, and
     * it builds the check with forceUpdate fixed to true.
     */
    fun pendingHardForceUpdate(): Boolean {
        val need = prefs.getInt(KEY_LAST_NEED_UPDATE, 0)
        if (need <= 0 || !prefs.getBoolean(KEY_FORCE_UPDATE, false)) return false
        return AppUpdateCheck(
            available = true,
            needUpdate = need,
            apkUrl = savedApkUrl().takeIf { it.isNotBlank() },
            forceUpdate = true,
        ).requiresHardForceUpdate(prefs.getInt(KEY_LAST_VERSION_CODE, 0))
    }

    fun acknowledgeNeedUpdate(needUpdate: Int) {
        // A negative argument is stored as 0.
        prefs.edit().putInt(KEY_ACKED_NEED_UPDATE, needUpdate.coerceAtLeast(0)).commit()
    }

    fun onAppVersionLaunched(versionCode: Int) {
        // Codes below 1 are recorded as 1, so a recorded launch never equals the 0 default read
        // elsewhere. The write is skipped when the value is unchanged.
        val current = versionCode.coerceAtLeast(1)
        if (prefs.getInt(KEY_LAST_VERSION_CODE, 0) != current) {
            prefs.edit().putInt(KEY_LAST_VERSION_CODE, current).commit()
        }
    }

    private fun saveApkUrlFromBundle(bundle: VpnConfigBundle.Parsed) {
        // A missing or blank apk_url removes the stored URL rather than keeping the old one.
        val edit = prefs.edit()
        bundle.apkUrl?.trim()?.takeIf { it.isNotEmpty() }?.let {
            edit.putString(KEY_APK_URL, it)
        } ?: edit.remove(KEY_APK_URL)
        // A null need_update leaves the version and force flag untouched. A non-positive one
        // clears both, so pendingHardForceUpdate then returns false.
        when (val need = bundle.needUpdate) {
            null -> Unit
            else ->
                if (need > 0) {
                    edit.putInt(KEY_LAST_NEED_UPDATE, need)
                    edit.putBoolean(KEY_FORCE_UPDATE, bundle.forceUpdate)
                } else {
                    edit.remove(KEY_LAST_NEED_UPDATE)
                    edit.putBoolean(KEY_FORCE_UPDATE, false)
                }
        }
        edit.apply()
    }

    /**
     * A missing or blank stored URL maps to DEFAULT_UPDATE_URL.
     */
    private fun readUpdateUrl(): String =
        normalizeUpdateUrl(prefs.getString(KEY_UPDATE_URL, null).orEmpty())

    private fun savePreferPrimaryAfterSecondaryMin(minutes: Int) {
        prefs
            .edit()
            .putInt(KEY_PREFER_PRIMARY_AFTER_SECONDARY_MIN, minutes.coerceAtLeast(0))
            .apply()
    }

    private fun saveUpdateIntervalMin(minutes: Int) {
        prefs
            .edit()
            .putInt(KEY_UPDATE_INTERVAL, minutes.coerceAtLeast(0))
            .apply()
    }

    private fun readJsonOrEmpty(key: String): String {
        // Whitespace-only counts as empty. Stored JSON that fails to normalize is returned raw, so
        // loading a snapshot does not throw on a bad channel value.
        val raw = prefs.getString(key, null)?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        return runCatching { VpnConfigJson.normalize(raw) }
            .getOrDefault(raw)
    }

    companion object {
        /**
         * Held in the companion and therefore shared by every instance, so fetches and channel
         * saves or clears serialize even across separate stores.
         */
        private val fetchMutex = Mutex()
        private const val PREFS_NAME = "knopka_vpn_settings"
        private const val KEY_APP_ID = "ai"
        private const val KEY_JSON_PRIMARY = "vless_json"
        private const val KEY_JSON_SECONDARY = "vless_json_secondary"
        private const val KEY_TUNNEL = "tunnel_json"
        private const val KEY_ALLOWED_APPS = "allowed_app_keywords"

        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_UPDATE_INTERVAL = "update_interval_min"
        private const val KEY_LAST_VERSION_CODE = "last_version_code"
        private const val KEY_APK_URL = "apk_url"
        private const val KEY_LAST_NEED_UPDATE = "last_need_update"
        private const val KEY_FORCE_UPDATE = "force_update"
        private const val KEY_ACKED_NEED_UPDATE = "acked_need_update"
        private const val KEY_LINK_UPDATE_PAUSED_UNTIL = "link_update_paused_until"
        /**
         * 60 × 60 × 1000 = 3 600 000 ms, one hour.
         */
        const val CHANNEL_LINK_UPDATE_PAUSE_MS = 60L * 60L * 1000L
        private const val KEY_PREFER_PRIMARY_AFTER_SECONDARY_MIN = "prefer_primary_after_secondary_min"

        const val DEFAULT_UPDATE_URL =
            "https://updates.example/update"
        const val UPDATE_LINK_SCHEME = "knopka"

        fun normalizeUpdateUrl(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return DEFAULT_UPDATE_URL
            return Regex("^knopka:/+", RegexOption.IGNORE_CASE).replace(trimmed, "https://")
        }
        /**
         * Used by loadSnapshot when these keys were never written.
         */
        const val DEFAULT_UPDATE_INTERVAL_MIN = 15
        const val DEFAULT_PREFER_PRIMARY_AFTER_SECONDARY_MIN = 30
    }
}
