package com.example.knopka.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background config update: an alarm every updateIntervalMinutes (0 = off) wakes
 * [VpnConfigUpdateReceiver], which fetches the bundle through [onAlarm].
 */
object VpnConfigAutoUpdate {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var onConfigFetched: (() -> Unit)? = null

    /** Called on the main thread after each background fetch that did not fail. */
    fun setOnConfigFetched(callback: (() -> Unit)?) {
        onConfigFetched = callback
    }

    /** Schedules the next alarm from the stored interval; an interval of 0 schedules none. */
    fun start(context: Context) {
        val minutes = VpnSettingsStore(context.applicationContext).loadSnapshot().updateIntervalMinutes
        if (minutes <= 0) {
            stop(context)
            return
        }
        alarmManager(context).setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + minutes * 60_000L,
            alarmIntent(context),
        )
    }

    fun stop(context: Context) {
        alarmManager(context).cancel(alarmIntent(context))
    }

    fun restart(context: Context) {
        stop(context)
        start(context)
    }

    /** Fetches unless link updates are paused, schedules the next alarm, then calls [onDone] once. */
    fun onAlarm(context: Context, onDone: () -> Unit) {
        val app = context.applicationContext
        scope.launch {
            try {
                val store = VpnSettingsStore(app)
                if (!store.linkUpdatePaused()) {
                    val result = VpnConfigUpdater.fetchConfigs(store)
                    if (result.outcome != ConfigUpdateOutcome.FAILED) {
                        withContext(Dispatchers.Main) { onConfigFetched?.invoke() }
                    }
                }
                start(app)
            } finally {
                onDone()
            }
        }
    }

    private fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun alarmIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context.applicationContext,
            0,
            Intent(context.applicationContext, VpnConfigUpdateReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
