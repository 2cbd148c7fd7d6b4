/*
 * Triggers a diary sync after a fixed 30-second wait.
 */
package com.example.calorielens

import kotlinx.coroutines.delay

internal suspend fun synchronizeDiaryAfterDelay(model: SitoViewModel) {
    // 30_000 ms is 30 seconds, and the wait suspends without blocking a thread.
    delay(30_000)
    model.synchronizeDiary()
}
