/*
 * Runs a power-button press inside its own coroutine scope, so the hold timer and shrink animation
 * finish with it. Afterwards it returns the button to full size.
 */
package com.example.knopka.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import com.example.knopka.ui.state.ConnectionState
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun PressGestureScope.onPowerPress(
    currentState: State<ConnectionState>,
    onToggleState: State<() -> Unit>,
    onConnectSecondaryState: State<() -> Unit>,
    pressAnim: Animatable<Float, AnimationVector1D>
) = try {
    coroutineScope {
        handlePressGesture(
            press = this@onPowerPress,
            currentState = currentState,
            onToggleState = onToggleState,
            onConnectSecondaryState = onConnectSecondaryState,
            pressAnim = pressAnim
        )
    }
} finally {
    // NonCancellable lets the 200 ms return to scale 1f run even after a cancelled gesture, so the
    // button does not stay shrunk at 0.96.
    withContext(NonCancellable) { pressAnim.animateTo(1f, animationSpec = tween(200)) }
}
