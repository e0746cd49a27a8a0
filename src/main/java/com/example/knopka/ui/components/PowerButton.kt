/*
 * Draws the circular power toggle in Jetpack Compose and turns presses on it into callbacks.
 * PowerButton chooses an outer glow from the connection state: palette colours when ON, fixed
 * connecting colours while CONNECTING, and none when OFF. It then lays PowerBtnCore on top. The
 * core paints a dish and border for each state, a rotating sweep while connecting, and either the
 * power glyph or a SessionTimer. Two infinite transitions drive the motion: a spinner angle and a
 * glow pulse phase between 0 and 1. A press toggles on release; a long hold while CONNECTING calls
 * the secondary-connect callback instead.
 */
package com.example.knopka.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withTimeoutOrNull

import com.example.knopka.ui.state.ConnectionState
import com.example.knopka.ui.theme.ButtonPalette
import com.example.knopka.ui.theme.KnopkaColors

/** Full stage: button plus outer glow. */
internal val StageSize = 384.dp

/** Core button diameter. */
private val ButtonSize = 180.dp

/** Linear stroke width of the power-ring ring. */
private val CoreStrokeWidth = 2.2.dp

/** Outer glow extent relative to the core radius. */
private const val OuterGlowRadius = 2.13f

/**
 * Hold length in milliseconds that turns a press into a secondary connect; it only has that effect
 * while the state is CONNECTING.
 */
internal const val SecondaryConnectHoldMs = 7_000L
/**
 * Duration of one half of the glow pulse, going 0 to 1 or back; with reverse repeat a full breath
 * takes 3150 ms.
 */
private const val GlowPulseDurationMs = 1_575

/**
 * Symmetric ease-in-out curve, so the pulse slows at both its dim and bright ends.
 */
private val GlowPulseEasing: Easing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

@Composable
fun PowerButton(
    state: ConnectionState,
    palette: ButtonPalette,
    onToggle: () -> Unit,
    onConnectSecondary: () -> Unit,
    modifier: Modifier = Modifier,
    /** Timestamp (milliseconds) of the moment the VPN entered ON, or 0 if
     *  unknown. When non-zero the power button swaps the static power icon
     *  for a session timer counted from this instant; `0` falls back to the icon. */
    connectedSinceElapsedMs: Long = 0L,
) {
    // Only ON and CONNECTING need flags here; OFF falls through to the no-glow case below.
    val on = state == ConnectionState.ON
    val connecting = state == ConnectionState.CONNECTING
    // The angle is read on every composition, but it stays 0 whenever the state is not CONNECTING.
    val angle = rememberSpinnerAngle(active = connecting)

    Box(
        modifier = modifier
            .size(StageSize)
            // Allow the rings to glow beyond the layout box.
            .graphicsLayer { clip = false },
        contentAlignment = Alignment.Center,
    ) {
        // This when has no else branch, so OFF draws no outer glow at all.
        when {
            on -> CircularOuterGlow(palette = palette)
            // Connecting glow uses fixed theme colours rather than the palette, and its outermost
            // stop is transparent.
            connecting -> CircularOuterGlow(
                peak = KnopkaColors.GlowConnectingCenter,
                mid = KnopkaColors.GlowConnectingMid,
                far = Color.Transparent,
            )
        }
        // Composed after the glow so the button paints over the glow's centre.
        PowerBtnCore(
            state = state,
            palette = palette,
            angle = angle,
            onToggle = onToggle,
            onConnectSecondary = onConnectSecondary,
            connectedSinceElapsedMs = connectedSinceElapsedMs,
        )
    }
}

@Composable
private fun CircularOuterGlow(palette: ButtonPalette) {
    // Forwards the palette's three glow stops to the colour-based overload.
    CircularOuterGlow(
        peak = palette.outerGlowPeak,
        mid = palette.outerGlowMid,
        far = palette.outerGlowFar,
    )
}

/**
 * Radial glow around the button: bright near the core edge, soft falloff,
 * and a slow breathing pulse (~3.15s cycle).
 */
@Composable
private fun CircularOuterGlow(peak: Color, mid: Color, far: Color) {
    val density = LocalDensity.current
    // Core radius in px: half of the 180 dp button, so 90 dp.
    val buttonRadiusPx = with(density) { (ButtonSize / 2).toPx() }
    // At rest the glow reaches 2.13 × 90 = 191.7 dp, just inside the stage's 192 dp half-width.
    val baseGlowRadiusPx = OuterGlowRadius * buttonRadiusPx
    val pulse = rememberGlowPulseFactor()
    Canvas(
        modifier = Modifier
            .size(StageSize)
            .graphicsLayer { clip = false },
    ) {
        val c = center
        // At pulse 1 the radius grows 8%, to about 207 dp, which passes the stage edge; that is
        // why the layer does not clip.
        val glowRadiusPx = baseGlowRadiusPx * (1f + 0.08f * pulse)
        // b is the gradient fraction that falls on the button edge, because b × glowRadius equals
        // the button radius. Example: 90/191.7 ≈ 0.469 at rest, and 90/207 ≈ 0.435 at full pulse.
        val b = buttonRadiusPx / glowRadiusPx
        // Colour alphas rise by up to 14% at the pulse peak; each is capped at 1 below.
        val alphaMul = 1f + 0.14f * pulse
        // Moves the mid and far stops outward by up to 6%. At full pulse the far stop sits at 1.36
        // × 0.435 × 1.06 ≈ 0.627, so the stops stay in rising order and below 1.
        val radiusMul = 1f + 0.06f * pulse
        // The gradient is transparent inside 0.92 b, so the button covers nothing bright. It peaks
        // exactly at the button edge and fades out at the glow radius.
        drawCircle(
            brush = Brush.radialGradient(
                0f to Color.Transparent,
                0.92f * b to Color.Transparent,
                b to peak.copy(alpha = (peak.alpha * alphaMul).coerceAtMost(1f)),
                1.18f * b * radiusMul to mid.copy(alpha = (mid.alpha * alphaMul).coerceAtMost(1f)),
                1.36f * b * radiusMul to far.copy(alpha = (far.alpha * alphaMul).coerceAtMost(1f)),
                1f to Color.Transparent,
                center = c,
                radius = glowRadiusPx,
            ),
            radius = glowRadiusPx,
            center = c,
        )
    }
}

@Composable
private fun SpinnerLayer(angle: Float) {
    // Same size as the core button, so its stroke sits on the button's edge. The button paints
    // over the inner half, and only the outer half shows as a thin moving arc.
    Canvas(
        modifier = Modifier.size(ButtonSize),
    ) {
        val r = size.minDimension / 2f
        // Rotating the whole drawing about the centre makes the fixed gradient sweep around the
        // circle as the angle advances.
        withTransform({ rotate(degrees = angle, pivot = center) }) {
            // The sweep starts at 3 o'clock and runs clockwise. It is transparent for the first
            // 55% of the turn, brightens toward 90%, then fades back to transparent at 100%, which
            // gives a comet-like tail.
            val sweep = Brush.sweepGradient(
                0f to Color.Transparent,
                0.55f to Color.Transparent,
                0.75f to KnopkaColors.BorderConnecting,
                0.90f to KnopkaColors.Foreground.copy(alpha = 0.55f),
                1f to Color.Transparent,
            )
            drawCircle(
                brush = sweep,
                radius = r,
                center = center,
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
    }
}

/**
 * The inner button: it draws per-state paint, handles press and hold gestures, and shows either
 * the glyph or the session timer.
 */
@Composable
private fun PowerBtnCore(
    state: ConnectionState,
    palette: ButtonPalette,
    angle: Float,
    onToggle: () -> Unit,
    onConnectSecondary: () -> Unit,
    connectedSinceElapsedMs: Long,
) {
    // Press scale kept across recompositions, starting at 1 (unscaled). It is read inside
    // graphicsLayer, so the scale updates through the layer.
    val pressAnim = remember { Animatable(1f) }
    // `Unit` pointer-input key: gestures must read the latest state/callbacks, not
    // values from when `detectTapGestures` first ran.
    val stateRef = rememberUpdatedState(state)
    val onToggleRef = rememberUpdatedState(onToggle)
    val onConnectSecondaryRef = rememberUpdatedState(onConnectSecondary)

    Box(
        contentAlignment = Alignment.Center,
    ) {
        // The spinner is composed before the button so that it sits underneath it.
        if (state == ConnectionState.CONNECTING) {
            SpinnerLayer(angle)
        }

        Box(
            modifier = Modifier
                .size(ButtonSize)
                .graphicsLayer {
                    scaleX = pressAnim.value
                    scaleY = pressAnim.value
                    // Turning off the layer clip leaves the circular clip below as the only clip.
                    clip = false
                }
                .clip(CircleShape)
                .drawBehind {
                    // r is 90 dp in px for the 180 dp core.
                    val r = this.size.minDimension / 2f
                    val c = center

                    // ON uses the palette's dish colours; OFF and CONNECTING share the fixed theme
                    // background.
                    if (state == ConnectionState.ON) {
                        drawCircle(
                            brush = Brush.radialGradient(
                                0f to palette.dishCenter,
                                0.55f to palette.dishMid,
                                1f to palette.dishEdge,
                                center = c,
                                radius = r,
                            ),
                        )
                    } else {
                        drawCircle(
                            brush = Brush.radialGradient(
                                0f to KnopkaColors.ButtonBgCenter,
                                0.5f to KnopkaColors.ButtonBgMid,
                                1f to KnopkaColors.ButtonBgEdge,
                                center = c,
                                radius = r,
                            ),
                        )
                    }

                    // Border and extra shading for each state, drawn over the dish. Because of
                    // clip(CircleShape), a stroke centred on r shows only its inner half.
                    when (state) {
                        ConnectionState.OFF -> {
                            // OFF's border is inset by half its width, r − 1.1 dp, so the whole
                            // 2.2 dp stroke stays inside the clip.
                            val sw = CoreStrokeWidth.toPx()
                            // Shadow layer, offset downwards.
                            drawCircle(
                                brush = Brush.radialGradient(
                                    0f to KnopkaColors.ShadowOff.copy(alpha = 0.3f),
                                    0.55f to Color.Transparent,
                                    center = c + Offset(0f, r * 0.25f),
                                    radius = r * 1.15f,
                                ),
                            )
                            // Drawn after the shadow, so the border stays crisp on top of it.
                            drawCircle(
                                color = KnopkaColors.BorderOff,
                                radius = r - sw / 2f,
                                style = Stroke(width = sw),
                            )
                        }
                        ConnectionState.CONNECTING -> {
                            // Centred on the edge, so only about 0.75 dp of this 1.5 dp border
                            // shows inside the clip.
                            drawCircle(
                                color = KnopkaColors.BorderConnecting,
                                radius = r,
                                style = Stroke(width = 1.5.dp.toPx()),
                            )
                            // A tint at the centre that fades to transparent at 55% of the radius,
                            // about 49.5 dp.
                            drawCircle(
                                brush = Brush.radialGradient(
                                    0f to KnopkaColors.InsetConnecting,
                                    0.55f to Color.Transparent,
                                    center = c,
                                    radius = r,
                                ),
                            )
                        }
                        ConnectionState.ON -> {
                            // Neon ring: a thin bright core plus two wider glow strokes.
                            drawNeonRing(r, c, palette.ringColor, palette.accentGlow)
                        }
                    }
                }
                .pointerInput(Unit) {
                    // onPress runs as a coroutine for each press: it shrinks the button, waits for
                    // release for up to SecondaryConnectHoldMs, then springs back before choosing
                    // an action.
                    detectTapGestures(
                        onPress = {
                            pressAnim.animateTo(0.965f, tween(durationMillis = 80))
                            // A hold that outlasts the timeout while connecting triggers the secondary connect.
                            val released = withTimeoutOrNull(SecondaryConnectHoldMs) { tryAwaitRelease() }
                            pressAnim.animateTo(1f, tween(durationMillis = 120))
                            when (released) {
                                // A normal release toggles, whatever the current state is.
                                true -> onToggleRef.value()
                                // Null means the 7000 ms timeout passed while the finger was still
                                // down. Only a hold during CONNECTING acts; in other states the
                                // long hold does nothing.
                                null -> if (stateRef.value == ConnectionState.CONNECTING) {
                                    onConnectSecondaryRef.value()
                                }
                                // False means the press was cancelled instead of released, so no
                                // callback runs.
                                false -> Unit
                            }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Both conditions are needed: the ON state and a known start time. A timestamp of 0
            // keeps the icon.
            if (state == ConnectionState.ON && connectedSinceElapsedMs != 0L) {
                SessionTimer(
                    connectedSinceElapsedMs = connectedSinceElapsedMs,
                    color = palette.iconColor,
                )
            } else {
                // Centre icon.
                PowerIcon(state, palette, iconSize = 56.dp)
            }
        }
    }
}

/**
 * Draws the power glyph on a 24-unit grid scaled to iconSize. ON takes the neon path; the other
 * states use one flat stroke.
 */
@Composable
private fun PowerIcon(state: ConnectionState, palette: ButtonPalette, iconSize: Dp) {
    val baseIconColor = when (state) {
        ConnectionState.OFF -> KnopkaColors.IconOff
        ConnectionState.CONNECTING -> KnopkaColors.IconConnecting.copy(alpha = 0.85f)
        ConnectionState.ON -> KnopkaColors.IconOff
    }
    Canvas(modifier = Modifier.size(iconSize)) {
        val stroke = CoreStrokeWidth.toPx()
        val w = size.width
        val h = size.height

        // Units to px. For the 56 dp icon, one unit is 56/24 ≈ 2.33 dp.
        val sx = w / 24f
        val sy = h / 24f
        // An 18-unit square centred on (12, 12), so the arc has a radius of 9 units, 21 dp at 56
        // dp.
        val arcBounds = Rect(3f * sx, 3f * sy, 21f * sx, 21f * sy)
        val lineStart = Offset(12f * sx, 3f * sy)
        // The stem runs from the top of the arc's circle down to one unit below the centre.
        val lineEnd = Offset(12f * sx, 13f * sy)

        if (state == ConnectionState.ON) {
            drawNeonPowerIcon(stroke, arcBounds, lineStart, lineEnd, palette.iconColor, palette.accentGlow)
        } else {
            val brush = SolidColor(baseIconColor)
            drawLine(brush, lineStart, lineEnd, strokeWidth = stroke, cap = StrokeCap.Round)
            // Compose angles start at 3 o'clock and turn clockwise. Running from −60° through 300°
            // to 240° leaves a 60° gap centred on 12 o'clock, where the stem sits.
            drawArc(
                brush = brush,
                startAngle = -60f,
                sweepAngle = 300f,
                useCenter = false,
                topLeft = arcBounds.topLeft,
                size = arcBounds.size,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

/** Draws the ON-state power glyph as a neon tube: stacked glow, mid, and crisp
 *  layers in accent (outer glow) then palette [color] (inner) so the inner
 *  colour tints toward its hue and the outer stays an accent halo. */
private fun DrawScope.drawNeonPowerIcon(
    stroke: Float,
    arcBounds: Rect,
    lineStart: Offset,
    lineEnd: Offset,
    color: Color,
    glow: Color,
) {
    // Outer accent halo (widest).
    drawNeonPowerIconLayers(
        lineStart, lineEnd, arcBounds, SolidColor(glow), stroke * 2.4f,
    )
    // Mid glow in [color] at reduced alpha.
    drawNeonPowerIconLayers(
        lineStart, lineEnd, arcBounds, SolidColor(color.copy(alpha = 0.55f)), stroke * 1.5f,
    )
    // Crisp inner tube.
    drawNeonPowerIconLayers(lineStart, lineEnd, arcBounds, SolidColor(color), stroke)
}

/**
 * One glyph pass: the stem and the open arc, using the same brush, width and round caps. The neon
 * glyph stacks several of these passes.
 */
private fun DrawScope.drawNeonPowerIconLayers(
    lineStart: Offset,
    lineEnd: Offset,
    arcBounds: Rect,
    brush: Brush,
    width: Float,
) {
    drawLine(brush, lineStart, lineEnd, strokeWidth = width, cap = StrokeCap.Round)
    // Uses the same −60° start and 300° sweep as the flat icon, so every layer lines up with it.
    drawArc(
        brush = brush,
        startAngle = -60f,
        sweepAngle = 300f,
        useCenter = false,
        topLeft = arcBounds.topLeft,
        size = arcBounds.size,
        style = Stroke(width = width, cap = StrokeCap.Round),
    )
}

/** Paints the ON-state ring as a neon tube: a wide halo in the accent glow,
 *  a mid glow in the ring colour at reduced alpha, and a crisp thin inner core. */
private fun DrawScope.drawNeonRing(radius: Float, center: Offset, color: Color, glow: Color) {
    // Wide soft accent glow.
    drawCircle(color = glow, radius = radius, center = center, style = Stroke(width = 7.dp.toPx()))
    // Mid glow at reduced alpha.
    drawCircle(color = color.copy(alpha = 0.55f), radius = radius, center = center, style = Stroke(width = 3.5.dp.toPx()))
    // Crisp inner core.
    drawCircle(color = color, radius = radius, center = center, style = Stroke(width = 2.dp.toPx()))
}

/**
 * Returns the pulse phase, which rises from 0 to 1 and falls back. CircularOuterGlow scales its
 * radius, alpha and stops with it.
 */
@Composable
private fun rememberGlowPulseFactor(): Float {
    val transition = rememberInfiniteTransition(label = "glowPulse")
    // Reverse repeat makes each cycle go 0 to 1 to 0, instead of jumping from 1 back to 0.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = GlowPulseDurationMs,
                easing = GlowPulseEasing,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glowPulseFactor",
    )
    return phase
}

/**
 * Returns a spinner rotation in degrees between 0 and 360. It is 0 whenever active is false.
 */
@Composable
private fun rememberSpinnerAngle(active: Boolean): Float {
    val transition = rememberInfiniteTransition(label = "spin")
    // One full turn takes 1400 ms at constant speed. The default repeat mode restarts at 0, which
    // matches 360° visually, so there is no visible jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_400, easing = LinearEasing),
        ),
        label = "spinAngle",
    )
    return if (active) angle else 0f
}
