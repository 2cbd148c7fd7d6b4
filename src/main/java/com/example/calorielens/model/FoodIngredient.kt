/*
 * Serializable record of one named ingredient amount, with an optional profile link and its
 * per-100 nutrition.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
data class FoodIngredient(
    val profileId: String? = null,
    val name: String,
    val amount: Double,
    val unit: FoodAmountUnit = FoodAmountUnit.G,
    val nutritionPer100: NutritionPer100
)
