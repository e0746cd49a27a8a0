package com.example.knopka.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Holding the button for 7 seconds starts the secondary connection
internal suspend fun holdForSecondary(
    onStarted: () -> Unit,
    onConnectSecondaryState: State<() -> Unit>
) {
    // Runs only while the finger stays down; cancelling this job on release before 7000 ms skips
    // both callbacks.
    delay(SecondaryConnectHoldMs)
    // Set before the secondary callback, so a release seen after this point no longer toggles.
    onStarted()
    onConnectSecondaryState.value()
}
