/*
 * Lists the screens the app can switch between: main, settings and logs.
 */
package com.example.knopka.ui

internal enum class AppScreen {
    Main,
    Settings,
    /** Диагностический журнал. */
    Logs,
}
