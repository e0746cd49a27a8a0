/*
 * Lays out the pulse screen inside a BoxWithConstraints: a full-size gesture layer at the back, a
 * title near the top and the power button in the centre. The gesture layer reads raw pointer
 * events and turns a double tap into showing the paste menu and a long upward drag into showing
 * the main menu, acting only by writing the shared MutableState flags it was given. Button taps
 * and secondary connects go to pulseScreenOnToggle and pulseScreenRequestConnectOrFetchConfig
 * along with the same shared state, so whoever owns those states sees menus opening and config
 * fetches in progress.
 */
package com.example.knopka.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.example.knopka.data.VpnSettingsStore
import com.example.knopka.ui.components.PowerButton
import com.example.knopka.ui.components.SecretTitle
import com.example.knopka.ui.components.StageSize
import com.example.knopka.ui.state.ConnectionState
import com.example.knopka.ui.theme.ButtonPalette
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Content must be called inside a BoxWithConstraintsScope, because it reads maxHeight and uses
 * matchParentSize and align.
 */
internal class PulseScreenContent(
    private val onOpenSettings: () -> Unit,
    private val buttonState: ConnectionState,
    private val palette: ButtonPalette,
    private val connection: State<ConnectionState>,
    private val settingsStore: VpnSettingsStore,
    private val context: Context,
    private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val onHardForceUpdate: () -> Unit,
    private val menuVisible: MutableState<Boolean>,
    private val pasteMenuVisible: MutableState<Boolean>,
    private val pasteMenuAdded: MutableState<Boolean>,
    private val connectedSinceElapsedMs: State<Long>,
    private val configFetchInProgress: MutableState<Boolean>,
    private val connectOnSecondary: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Height of the band between the top edge and the button stage. For example, with
        // maxHeight 800dp and StageSize 300dp it is 400 - 150 = 250dp, so the title inset is
        // 125dp, the middle of that band. If the stage is taller than the screen, both values are
        // clamped to 0.
        val sideBandHeight =
            (maxHeight / 2 - StageSize / 2).coerceAtLeast(0.dp)
        val sideInset = (sideBandHeight / 2).coerceAtLeast(0.dp)
        Box(
            Modifier
                .matchParentSize()
                // Двойной тап — меню вставки; свайп вверх — меню
                .pointerInput(menuVisible.value, pasteMenuVisible.value) {
                    // The keys restart this block whenever either menu flag changes. While a menu
                    // is open it returns at once, so no gestures are handled. Reopening also
                    // recreates the tap history below.
                    if (menuVisible.value || pasteMenuVisible.value) return@pointerInput
                    val viewConfig = viewConfiguration
                    val slopPx = viewConfig.touchSlop
                    val doubleTapSlopPx = 48.dp.toPx()
                    val doubleTapTimeoutMs = viewConfig.doubleTapTimeoutMillis
                    // The last tap is kept across gestures for this coroutine. NaN means there is
                    // no pending first tap.
                    var lastTapUptime = 0L
                    var lastTapX = Float.NaN
                    var lastTapY = Float.NaN
                    awaitEachGesture {
                        // A down that has already been consumed elsewhere still starts tracking
                        // here.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var accumulatedDy = 0f
                        var isDrag = false
                        var change: PointerInputChange
                        do {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is missing from an event, the gesture is
                            // dropped and counts as neither a tap nor a drag.
                            change = event.changes.find { it.id == down.id } ?: return@awaitEachGesture
                            accumulatedDy += change.position.y - change.previousPosition.y
                            // Only vertical distance from the down point decides a drag.
                            // Horizontal movement alone never makes one, so such a touch can still
                            // count as a tap.
                            if (!isDrag && abs(change.position.y - down.position.y) > slopPx) {
                                isDrag = true
                            }
                            // Once the touch is a drag, every later change is consumed so other
                            // handlers see it as used.
                            if (isDrag) change.consume()
                        } while (change.pressed)
                        if (!isDrag) {
                            val x = change.position.x
                            val y = change.position.y
                            // The gap is measured from where the previous tap was released. For
                            // example, a previous tap at uptime 1000 and a release at 1250 gives a
                            // gapMs of 250, which must not exceed the system double-tap timeout.
                            val gapPx = hypot(x - lastTapX, y - lastTapY)
                            val gapMs = change.uptimeMillis - lastTapUptime
                            val isDoubleTap =
                                !lastTapX.isNaN() && gapPx <= doubleTapSlopPx && gapMs <= doubleTapTimeoutMs
                            // pasteMenuAdded is reset before the menu is shown. The history is
                            // then cleared, so a third quick tap starts a new pair instead of
                            // firing again.
                            if (isDoubleTap) {
                                pasteMenuAdded.value = false
                                pasteMenuVisible.value = true
                                lastTapUptime = 0L
                                lastTapX = Float.NaN
                                lastTapY = Float.NaN
                            } else {
                                lastTapUptime = change.uptimeMillis
                                lastTapX = x
                                lastTapY = y
                            }
                            return@awaitEachGesture
                        }
                        // accumulatedDy sums the per-event y deltas, so a negative value means the
                        // finger moved up. The threshold is 160 raw pixels, not dp. For example, a
                        // drag from y=900 to y=700 gives -200 and opens the menu, while downward
                        // or shorter drags do nothing.
                        if (accumulatedDy <= -160f) {
                            menuVisible.value = true
                        }
                    }
                },
        )

        // Название над кнопкой; тап — настройки; по вертикали — посередине полосы над кнопкой
        SecretTitle(
            onClick = onOpenSettings,
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = sideInset),
        )

        // Reading the state here makes this composable recompose when the connection start time
        // changes.
        val connectedSinceMs = connectedSinceElapsedMs.value
        PowerButton(
            onToggle = {
                pulseScreenOnToggle(
                    context,
                    connection,
                    configFetchInProgress,
                    settingsStore,
                    scope,
                    vpnPermissionLauncher,
                    connectOnSecondary,
                    onHardForceUpdate,
                )
            },
            state = buttonState,
            palette = palette,
            onConnectSecondary =
                remember(
                    settingsStore,
                    context,
                    vpnPermissionLauncher,
                    scope,
                    onHardForceUpdate,
                ) {
                    {
                        // remember keeps one lambda across recompositions until one of its keys
                        // changes. The check for a saved secondary config runs at click time,
                        // since loadSnapshot is called inside the lambda and not during
                        // composition.
                        pulseScreenRequestConnectOrFetchConfig(
                            settingsStore,
                            scope,
                            context,
                            vpnPermissionLauncher,
                            connectOnSecondary,
                            configFetchInProgress,
                            onHardForceUpdate,
                            hasSecondarySavedConfig = settingsStore.loadSnapshot().secondaryJson.isNotBlank(),
                        )
                    }
                },
            connectedSinceElapsedMs = connectedSinceMs,
            modifier =
                Modifier
                    .align(Alignment.Center)
                    // Без обрезки содержимого по границам
                    .graphicsLayer { clip = false },
        )
    }
}
