/*
 * Shrinks the press animation to 96% of full size over 200 ms while held.
 */
package com.example.knopka.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun scaleDown(pressAnim: Animatable<Float, AnimationVector1D>) {
    pressAnim.animateTo(0.96f, animationSpec = tween(200))
}
