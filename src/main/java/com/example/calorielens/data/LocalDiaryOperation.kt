/*
 * Holds one serializable diary change for a meal at a given revision, optionally carrying the meal
 * record.
 */
package com.example.calorielens.data

import com.example.calorielens.model.MealRecord
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction without explicit values gets a fresh random operationId and the current
 * wall-clock time, while record defaults to null.
 */
@Serializable
data class LocalDiaryOperation(
    val operationId: String = UUID.randomUUID().toString(),
    val mealId: String,
    val mealRevision: Int,
    val operation: String,
    val record: MealRecord? = null,
    val clientCreatedAtMillis: Long = System.currentTimeMillis(),
)
