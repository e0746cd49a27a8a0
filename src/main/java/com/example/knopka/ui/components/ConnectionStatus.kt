/*
 * Shows a live hh:mm:ss count of the time since a given elapsedRealtime timestamp in a centred
 * monospace Text. SessionTimer gets whole seconds from rememberSessionElapsedSeconds and passes
 * them to formatSessionDuration. rememberSessionElapsedSeconds recomputes the seconds from
 * SystemClock.elapsedRealtime once a second while the lifecycle is at least STARTED. The count
 * restarts whenever the start timestamp changes.
 */
package com.example.knopka.ui.components

import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private val InButtonTimerStyle = TextStyle(
    fontSize = 15.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.Monospace,
    letterSpacing = 0.4.sp,
    lineHeight = 20.sp,
)

@Composable
fun SessionTimer(
    connectedSinceElapsedMs: Long,
    color: Color,
    modifier: Modifier = Modifier,
    style: TextStyle = InButtonTimerStyle,
) {
    val elapsedSeconds = rememberSessionElapsedSeconds(connectedSinceElapsedMs)
    Text(
        text = formatSessionDuration(elapsedSeconds),
        modifier = modifier,
        color = color,
        textAlign = TextAlign.Center,
        style = style,
    )
}

@Composable
private fun rememberSessionElapsedSeconds(connectedSinceElapsedMs: Long): Long {
    // Keyed on the start time, so a new timestamp discards the old count; the initial value is
    // computed at once rather than waiting for the first loop tick.
    var elapsedSeconds by remember(connectedSinceElapsedMs) {
        mutableLongStateOf(elapsedSecondsSince(connectedSinceElapsedMs))
    }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Ticks once per second, only while the lifecycle is at least STARTED.
    LaunchedEffect(connectedSinceElapsedMs, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                val next = elapsedSecondsSince(connectedSinceElapsedMs)
                if (next != elapsedSeconds) {
                    elapsedSeconds = next
                }
                // The delay is not aligned to second boundaries, so the shown value can trail the
                // true count by up to about a second, but recomputing from the clock each tick
                // keeps it from drifting.
                delay(1000)
            }
        }
    }

    return elapsedSeconds
}

private fun elapsedSecondsSince(
    connectedSinceElapsedMs: Long,
    nowElapsedMs: Long = SystemClock.elapsedRealtime(),
): Long = ((nowElapsedMs - connectedSinceElapsedMs) / 1000L).coerceAtLeast(0L)

/**
 * Hours are not wrapped at 24: 90,061 seconds gives 25:01:01.
 */
internal fun formatSessionDuration(totalSeconds: Long): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return "%02d:%02d:%02d".format(h, m, s)
}
