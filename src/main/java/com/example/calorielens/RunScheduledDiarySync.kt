/*
 * Runs a diary sync, first waiting delayMillis when it is positive.
 */
package com.example.calorielens

import kotlinx.coroutines.delay

internal suspend fun runScheduledDiarySync(delayMillis: Long, model: SitoViewModel) {
    // A zero or negative delay syncs at once.
    if (delayMillis > 0L) delay(delayMillis)
    model.synchronizeDiary()
}
