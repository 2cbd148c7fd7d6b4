/*
 * Serializable record of one saved meal: id, creation time, analysis.
 */
package com.example.calorielens

import com.example.calorielens.model.MealAnalysis
import kotlinx.serialization.Serializable

@Serializable
internal data class SavedMeal(
    val id: Long,
    val createdAtMillis: Long,
    val analysis: MealAnalysis,
)
