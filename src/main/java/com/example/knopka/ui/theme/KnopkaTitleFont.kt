/*
 * Loads the title font from a bundled resource and applies it to a text style with normal weight
 * and no synthesized bolding.
 */
package com.example.knopka.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat

import com.example.knopka.R

/** Шрифт заголовка из R.font.knopka_title; без синтетического утолщения. */
@Composable
fun rememberKnopkaTitleFontFamily(): FontFamily {
    val context = LocalContext.current
    // Loaded once for this composition position; if getFont returns null, the default family is
    // used.
    return remember {
        val typeface = ResourcesCompat.getFont(context, R.font.knopka_title)
        if (typeface != null) FontFamily(typeface) else FontFamily.Default
    }
}

/**
 * Copies base and replaces only the weight, synthesis and family.
 */
fun knopkaTitleTextStyle(
    base: TextStyle,
    fontFamily: FontFamily,
): TextStyle = base.copy(
    fontWeight = FontWeight.Normal,
    fontSynthesis = FontSynthesis.None,
    fontFamily = fontFamily,
)
