package com.example.knopka.ui

private enum class AppScreen {
    Main,
    Settings,
    /** Диагностический журнал. */
    Logs,
}
