/*
 * Serializable enum with two constants, each naming what a queued meal is waiting for.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class MealQueueReason {
    WAITING_FOR_VOICE,
    WAITING_FOR_ANALYSIS
}
