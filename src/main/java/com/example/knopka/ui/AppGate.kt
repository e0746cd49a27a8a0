package com.example.knopka.ui

/** Стартовый гейт до показа VPN-экрана. */
internal enum class AppGate {
    Checking,
    Ready,
    ForceUpdate,
}
