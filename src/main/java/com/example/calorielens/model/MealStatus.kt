/*
 * Lists the states a meal record can be in, serialized by name.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class MealStatus {
    QUEUED,
    PROCESSING,
    READY,
    NEEDS_CLARIFICATION,
    CONFIRMED,
    FAILED,
}
