package com.example.calorielens.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nutrition totals in kcal and grams; positional order is kcal, protein, fat, carbs.
 */
@Serializable
data class MealTotal(
    @SerialName("calories_kcal") val caloriesKcal: Double,
    @SerialName("protein_g") val proteinG: Double,
    @SerialName("fat_g") val fatG: Double,
    @SerialName("carbs_g") val carbsG: Double
)
