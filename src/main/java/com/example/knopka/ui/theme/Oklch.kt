/*
 * Converts OKLCH to a Compose sRGB Color. Hue and chroma become OKLab a and b, the standard
 * OKLab-to-linear-sRGB transform is applied, then each channel is gamma-encoded.
 */
package com.example.knopka.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

fun oklch(l: Float, c: Float, h: Float, alpha: Float = 1f): Color {
    // Hue is in degrees, so at chroma 0 both a and b are 0 whatever the hue.
    val hRad = Math.toRadians(h.toDouble())
    val a = cos(hRad).toFloat() * c
    val b = sin(hRad).toFloat() * c
    return oklabToColor(l, a, b, alpha)
}

private fun oklabToColor(l: Float, a: Float, b: Float, alpha: Float): Color {
    val l_ = l + 0.3963377774f * a + 0.2158037573f * b
    val m_ = l - 0.1055613458f * a - 0.0638541728f * b
    val s_ = l - 0.0894841775f * a - 1.2914855480f * b

    // Cubing undoes OKLab's cube-root step before the linear sRGB matrix.
    val l3 = l_.pow(3)
    val m3 = m_.pow(3)
    val s3 = s_.pow(3)

    var r = 4.0767416621f * l3 - 3.3077115913f * m3 + 0.2309699292f * s3
    var g = -1.2684380046f * l3 + 2.6097574011f * m3 - 0.3413193965f * s3
    var bl = -0.0041960863f * l3 - 0.7034186147f * m3 + 1.7076147010f * s3

    r = linearToSrgb(r)
    g = linearToSrgb(g)
    bl = linearToSrgb(bl)

    return Color(r, g, bl, alpha)
}

private fun linearToSrgb(c: Float): Float {
    // Out-of-gamut channels are clamped, so negatives become 0 and values above 1 become 1.
    val x = c.coerceIn(0f, 1f)
    return if (x <= 0.0031308f) {
        12.92f * x
    } else {
        1.055f * x.pow(1f / 2.4f) - 0.055f
    }
}
