/*
 * Handles one button press. When the connection is OFF it arms a hold timer that can start the
 * secondary connection. It shrinks the button in parallel and waits for release, then stops the
 * timer before choosing whether to toggle.
 */
package com.example.knopka.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import com.example.knopka.ui.state.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.handlePressGesture(
    press: PressGestureScope,
    currentState: State<ConnectionState>,
    onToggleState: State<() -> Unit>,
    onConnectSecondaryState: State<() -> Unit>,
    pressAnim: Animatable<Float, AnimationVector1D>
) {
    var released = false
    var secondaryStarted = false
    // Only the OFF state arms the timer, so in any other state a long hold just toggles on
    // release.
    val secondaryJob = if (currentState.value == ConnectionState.OFF) {
        launch {
            holdForSecondary({ secondaryStarted = true }, onConnectSecondaryState)
        }
    } else null

    launch { scaleDown(pressAnim) }

    try {
        // tryAwaitRelease returns false when the gesture is cancelled, which skips the toggle.
        released = press.tryAwaitRelease()
    } finally {
        // Joining here makes secondaryStarted final before it is read, so toggle and secondary
        // never both fire.
        secondaryJob?.cancelAndJoin()
    }

    // A released press toggles, unless the long hold already started the secondary connection
    if (released && !secondaryStarted) {
        onToggleState.value()
    }
}
