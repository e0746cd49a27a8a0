package com.example.knopka.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.knopka.R
import com.example.knopka.ui.theme.KnopkaColors
import com.example.knopka.ui.theme.knopkaTitleTextStyle
import com.example.knopka.ui.theme.rememberKnopkaTitleFontFamily

/** Название приложения шрифтом заголовка; тап открывает настройки. */
@Composable
fun SecretTitle(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.app_name),
        modifier = modifier.clickable(onClick = onClick),
        color = KnopkaColors.Foreground,
        style = knopkaTitleTextStyle(MaterialTheme.typography.displaySmall, rememberKnopkaTitleFontFamily()),
    )
}
