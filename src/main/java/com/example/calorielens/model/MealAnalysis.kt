/*
 * Serializable result of a meal analysis: per-item entries, a combined total, confidence, notes,
 * and an optional transcript and nutrition status.
 */
package com.example.calorielens.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MealAnalysis(
    val items: List<MealItem>,
    val total: MealTotal,
    val confidence: Double,
    val notes: String,
    val transcript: String? = null,
    @SerialName("nutrition_status") val nutritionStatus: String? = null
)
