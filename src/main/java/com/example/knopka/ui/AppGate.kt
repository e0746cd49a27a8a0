package com.example.knopka.ui

/** Стартовый гейт до показа VPN-экрана. */
private enum class AppGate {
    Checking,
    Ready,
    ForceUpdate,
}
