package com.example.calorielens.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nutrients per 100 g (or 100 ml for drinks); positional order is kcal, protein, fat, carbs.
 */
@Serializable
data class NutritionPer100(
    @SerialName("calories_kcal") val caloriesKcal: Double,
    @SerialName("protein_g") val proteinG: Double,
    @SerialName("fat_g") val fatG: Double,
    @SerialName("carbs_g") val carbsG: Double
)
