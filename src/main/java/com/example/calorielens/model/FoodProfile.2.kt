package com.example.calorielens.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded data and then take those defaults; renaming
 * any property changes its serialized key.
 */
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
