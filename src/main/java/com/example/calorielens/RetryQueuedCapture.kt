/*
 * Waits out the remaining retry delay, then re-analyzes the record's pendant capture.
 */
package com.example.calorielens

import com.example.calorielens.model.MealRecord
import kotlinx.coroutines.delay

internal suspend fun retryQueuedCapture(
    remaining: Long,
    model: SitoViewModel,
    record: MealRecord
) {
    delay(remaining)
    // A record without an event id ends the retry after the wait, with no analysis.
    val eventId = record.eventId ?: return
    model.analyzeExistingPendantCapture(eventId)
}
