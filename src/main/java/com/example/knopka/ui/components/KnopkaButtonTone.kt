/*
 * Three visual tones a Knopka button can be shown in.
 */
package com.example.knopka.ui.components

enum class KnopkaButtonTone {
    Default,
    Success,
    Error,
}
