package com.example.knopka.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.knopka.ui.theme.KnopkaColors
import kotlin.math.cos
import kotlin.math.sin

/** Кнопка действия; тон показывает результат (успех, ошибка). */
@Composable
fun KnopkaActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: KnopkaButtonTone = KnopkaButtonTone.Default,
    playSuccessConfetti: Boolean = false,
) {
    val (background, border, content) = when (tone) {
        KnopkaButtonTone.Default ->
            Triple(KnopkaColors.ActionBackground, KnopkaColors.ActionBorder, KnopkaColors.Foreground)
        KnopkaButtonTone.Success ->
            Triple(KnopkaColors.ActionSuccessBackground, KnopkaColors.ActionSuccessBorder, KnopkaColors.ActionSuccessText)
        KnopkaButtonTone.Error ->
            Triple(KnopkaColors.ActionErrorBackground, KnopkaColors.ActionErrorBorder, KnopkaColors.ActionErrorText)
    }
    // A short burst of dots flying out from the centre each time playSuccessConfetti turns on.
    val burst = remember { Animatable(1f) }
    LaunchedEffect(playSuccessConfetti) {
        if (playSuccessConfetti) {
            burst.snapTo(0f)
            burst.animateTo(1f, tween(durationMillis = 700))
        }
    }
    val shape = RoundedCornerShape(14.dp)
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .drawWithContent {
                drawContent()
                val t = burst.value
                if (t < 1f) {
                    for (i in 0 until 12) {
                        val angle = i * (2 * Math.PI / 12)
                        val distance = size.width / 3 * t
                        drawCircle(
                            color = KnopkaColors.ActionSuccessText.copy(alpha = 1f - t),
                            radius = 3.dp.toPx(),
                            center = center + Offset(
                                (cos(angle) * distance).toFloat(),
                                (sin(angle) * distance * 0.4f).toFloat(),
                            ),
                        )
                    }
                }
            }
            .background(background, shape)
            .border(1.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        color = content,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
    )
}
