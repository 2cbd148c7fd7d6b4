package com.example.calorielens.model

/**
 * Builds a meal item for weightG, defaulting to the profile's own default weight.
 */
fun FoodProfile.toMealItem(weightG: Double = defaultWeightG): MealItem {
    val nutrition = forWeight(nutritionPer100, weightG)
    return MealItem(
        name = name,
        weightG = weightG,
        caloriesKcal = nutrition.caloriesKcal,
        proteinG = nutrition.proteinG,
        fatG = nutrition.fatG,
        carbsG = nutrition.carbsG,
        // AI-sourced profiles get a lower confidence than all other sources
        weightConfidence = if (source == FoodProfileSource.AI) 0.65 else 0.95,
        foodProfileId = id,
        nutritionPer100G = nutritionPer100,
        nutritionSource = source
    )
}
