/*
 * Serializable stored food definition holding per-100 nutrition, default portion data and
 * metadata, plus an extension that turns it into a meal item for a chosen weight.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
data class FoodProfile(
    val id: String,
    val name: String,
    val kind: FoodKind,
    val nutritionPer100: NutritionPer100,
    val defaultWeightG: Double,
    val aliases: List<String> = emptyList(),
    val source: FoodProfileSource = FoodProfileSource.BUILT_IN,
    val brand: String? = null,
    val nutritionBasis: FoodNutritionBasis = FoodNutritionBasis.PER_100_G,
    val defaultUnit: FoodAmountUnit = FoodAmountUnit.G,
    val portionLabel: String? = null,
    val photoUri: String? = null,
    val ingredients: List<FoodIngredient> = emptyList(),
    val updatedAtMillis: Long? = null
)

/**
 * Weight defaults to defaultWeightG; nutritionBasis and defaultUnit are not consulted, so totals
 * always scale from nutritionPer100 by the gram weight given.
 */
fun FoodProfile.toMealItem(weightG: Double = defaultWeightG): MealItem {
    val nutrition = nutritionPer100.forWeight(weightG)
    /**
     * Both the scaled totals and the unscaled per-100 values are passed in, while id and source
     * link the item back to this profile.
     */
    return MealItem(
        name = name,
        estimatedWeightG = weightG,
        caloriesKcal = nutrition.caloriesKcal,
        proteinG = nutrition.proteinG,
        fatG = nutrition.fatG,
        carbsG = nutrition.carbsG,
        // AI-sourced profiles get a lower confidence than all other sources
        confidence = if (source == FoodProfileSource.AI) 0.65 else 0.95,
        profileId = id,
        nutritionPer100 = nutritionPer100,
        profileSource = source
    )
}
