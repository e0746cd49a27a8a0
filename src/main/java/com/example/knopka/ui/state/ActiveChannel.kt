/*
 * Maps each of the two channels to its own button palette: PRIMARY to Blue, SECONDARY to Green.
 */
package com.example.knopka.ui.state

import com.example.knopka.ui.theme.ButtonPalette

enum class ActiveChannel {
    PRIMARY,
    SECONDARY,
    ;

    fun buttonPalette(): ButtonPalette =
        when (this) {
            PRIMARY -> ButtonPalette.Blue
            SECONDARY -> ButtonPalette.Green
        }
}
