/*
 * A config update either changed something, changed nothing, or failed.
 */
package com.example.knopka.data

enum class ConfigUpdateOutcome {
    UPDATED,
    UNCHANGED,
    FAILED,
}
