/*
 * Supplies the app's Material 3 theme and three Modifier helpers for screens. KnopkaTheme always
 * applies one fixed dark color scheme. The two background modifiers paint a top-to-bottom gradient
 * behind the content, and knopkaScreenInsets pads the content clear of the system bars.
 */
package com.example.knopka.ui.theme

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush

/**
 * Only these five color slots are set here. Every other slot keeps its darkColorScheme default,
 * and surface reuses the background color.
 */
private val DarkColorScheme = darkColorScheme(
    background = KnopkaColors.Background,
    onBackground = KnopkaColors.Foreground,
    surface = KnopkaColors.Background,
    onSurface = KnopkaColors.Foreground,
    onSurfaceVariant = KnopkaColors.Muted,
)

private val Typography = Typography()

@Composable
fun KnopkaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content,
    )
}

/** Vertical gradient background for the main screens. */
fun Modifier.knopkaScreenBackground(): Modifier =
    this.drawBehind {
        // drawBehind draws before the content. The gradient has no explicit start or end, so it
        // runs from the top edge to the bottom edge.
        drawRect(
            brush = Brush.verticalGradient(
                0f to KnopkaColors.ScreenTop,
                1f to KnopkaColors.ScreenBottom,
            ),
        )
    }

/** Vertical gradient background for form screens. */
fun Modifier.knopkaFormScreenBackground(): Modifier =
    this.drawBehind {
        drawRect(
            brush = Brush.verticalGradient(
                0f to KnopkaColors.FormScreenTop,
                1f to KnopkaColors.FormScreenBottom,
            ),
        )
    }

@Composable
fun Modifier.knopkaScreenInsets(): Modifier =
    this.windowInsetsPadding(WindowInsets.systemBars)
