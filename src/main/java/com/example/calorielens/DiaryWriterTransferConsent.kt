package com.example.calorielens

/**
 * Holds a one-shot confirmation for a diary-writer takeover. It is cleared only after the
 * claim block completes, so a failed attempt can be retried with the same confirmation.
 */
internal class DiaryWriterTransferConsent {
    private var confirmed = false

    fun confirm() {
        confirmed = true
    }

    fun reset() {
        confirmed = false
    }

    suspend fun <T> claim(block: suspend (confirmed: Boolean) -> T): T {
        val result = block(confirmed)
        // An exception from block skips this line, leaving the confirmation set.
        confirmed = false
        return result
    }
}
