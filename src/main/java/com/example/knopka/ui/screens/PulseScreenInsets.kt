package com.example.knopka.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/** Полноэкранный пульт без системных отступов. */
@Composable
internal fun PulseScreenInsets() = WindowInsets(0, 0, 0, 0)
