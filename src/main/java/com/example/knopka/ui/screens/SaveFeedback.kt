/*
 * Lists the three outcomes a save action can report.
 */
package com.example.knopka.ui.screens

internal enum class SaveFeedback { Idle, Saved, Error }
