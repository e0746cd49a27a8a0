/*
 * Holds the app's fixed colours, each built once from OKLCH lightness, chroma, hue and optional
 * alpha when the object is first used. The groups cover background and text, the two screen
 * gradients, the button in its off and connecting states, input fields, and the action panel with
 * success and error variants.
 */
package com.example.knopka.ui.theme

object KnopkaColors {
    val Background = oklch(0.07f, 0.008f, 270f)
    val Foreground = oklch(0.94f, 0.01f, 250f)
    val Muted = oklch(0.72f, 0.02f, 260f)

    /** Градиент полноэкранного пульта. */
    val ScreenTop = oklch(0.09f, 0.012f, 270f)
    val ScreenBottom = oklch(0.05f, 0.008f, 265f)

    /** Градиент экрана формы (светлее пульта). */
    val FormScreenTop = oklch(0.17f, 0.012f, 270f)
    val FormScreenBottom = oklch(0.13f, 0.010f, 268f)

    /**
     * With zero chroma the hue has no effect, so this and the other 0f, 0f entries are plain white
     * or black that differ only in alpha.
     */
    val BorderOff = oklch(1f, 0f, 0f, 0.14f)
    val IconOff = oklch(0.58f, 0.02f, 260f)
    val ShadowOff = oklch(0f, 0f, 0f, 0.55f)

    val ButtonBgCenter = oklch(0.11f, 0.02f, 270f, 0.72f)
    val ButtonBgMid = oklch(0.08f, 0.01f, 270f, 0.55f)
    val ButtonBgEdge = oklch(0.05f, 0.01f, 270f, 0.38f)

    val BorderConnecting = oklch(0.70f, 0.04f, 260f, 0.45f)
    val IconConnecting = oklch(0.78f, 0.02f, 260f)
    val InsetConnecting = oklch(0.60f, 0.03f, 260f, 0.15f)
    val GlowConnectingCenter = oklch(0.55f, 0.02f, 260f, 0.35f)
    val GlowConnectingMid = oklch(0.42f, 0.015f, 260f, 0.12f)

    /** Поля ввода. */
    val FieldBackground = oklch(0.22f, 0.014f, 270f, 0.95f)
    val MenuSheetBackground = oklch(0.28f, 0.014f, 270f, 0.96f)
    val FieldBorder = oklch(1f, 0f, 0f, 0.18f)
    val FieldBorderFocused = oklch(1f, 0f, 0f, 0.32f)
    val FieldSupporting = oklch(0.68f, 0.02f, 260f)

    /** Панель действий. */
    val ActionBackground = oklch(0.24f, 0.015f, 270f)
    val ActionBorder = oklch(1f, 0f, 0f, 0.18f)
    /**
     * Success uses hue 158 and error uses hue 25 at the same lightness levels, so the two variants
     * differ mainly in colour.
     */
    val ActionSuccessBackground = oklch(0.16f, 0.04f, 158f, 0.55f)
    val ActionSuccessBorder = oklch(0.58f, 0.14f, 158f, 0.75f)
    val ActionSuccessText = oklch(0.78f, 0.12f, 158f)
    val ActionErrorBackground = oklch(0.16f, 0.04f, 25f, 0.45f)
    val ActionErrorBorder = oklch(0.58f, 0.16f, 25f, 0.7f)
    val ActionErrorText = oklch(0.78f, 0.14f, 25f)
}
