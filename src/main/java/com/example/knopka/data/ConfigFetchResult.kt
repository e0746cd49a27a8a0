/*
 * Wraps a ConfigUpdateOutcome, and failed() builds the FAILED case.
 */
package com.example.knopka.data

data class ConfigFetchResult(
    val outcome: ConfigUpdateOutcome,
) {
    companion object {
        fun failed() = ConfigFetchResult(ConfigUpdateOutcome.FAILED)
    }
}
