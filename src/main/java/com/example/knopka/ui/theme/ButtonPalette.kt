/*
 * Supplies button colours per palette, each rebuilt through oklch on every property read. Blue and
 * Green share one structure and differ mainly in hue (264 versus about 156), with small chroma and
 * alpha changes. The dish shades step lightness 0.07, 0.10 and 0.16 from centre to edge.
 */
package com.example.knopka.ui.theme

import androidx.compose.ui.graphics.Color

enum class ButtonPalette {
    Blue,
    Green,
    ;

    val ringColor: Color
        get() = when (this) {
            Blue -> oklch(0.7f, 0.22f, 264f)
            Green -> oklch(0.68f, 0.2f, 156f)
        }

    /**
     * Always the same as ringColor, so editing the ring colour changes the icon too.
     */
    val iconColor: Color
        get() = ringColor

    val accentGlow: Color
        get() = when (this) {
            Blue -> oklch(0.7f, 0.22f, 264f, 0.35f)
            Green -> oklch(0.68f, 0.2f, 156f, 0.35f)
        }

    val dishCenter: Color
        get() = when (this) {
            Blue -> oklch(0.07f, 0.025f, 258f)
            Green -> oklch(0.07f, 0.022f, 158f)
        }

    val dishMid: Color
        get() = when (this) {
            Blue -> oklch(0.10f, 0.04f, 264f)
            Green -> oklch(0.10f, 0.035f, 156f)
        }

    val dishEdge: Color
        get() = when (this) {
            Blue -> oklch(0.16f, 0.07f, 264f)
            Green -> oklch(0.16f, 0.06f, 156f)
        }

    /**
     * The three glow stops lower lightness and alpha outward, e.g. Blue alpha 0.50, 0.32, 0.12;
     * Green's hue also shifts 156, 154, 152.
     */
    val outerGlowPeak: Color
        get() = when (this) {
            Blue -> oklch(0.52f, 0.22f, 264f, 0.50f)
            Green -> oklch(0.50f, 0.20f, 156f, 0.48f)
        }

    val outerGlowMid: Color
        get() = when (this) {
            Blue -> oklch(0.38f, 0.18f, 264f, 0.32f)
            Green -> oklch(0.38f, 0.17f, 154f, 0.30f)
        }

    val outerGlowFar: Color
        get() = when (this) {
            Blue -> oklch(0.28f, 0.12f, 264f, 0.12f)
            Green -> oklch(0.28f, 0.11f, 152f, 0.11f)
        }
}
