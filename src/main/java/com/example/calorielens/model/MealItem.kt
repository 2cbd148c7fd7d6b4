/*
 * Holds one estimated food item of a meal: its weight, calories, macronutrients and confidence,
 * plus optional links to a nutrition profile, per-100 g values, identity and resolution trace.
 * Snake_case JSON keys map to these properties.
 */
package com.example.calorielens.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When JSON omits "id", each decode draws a new random UUID, so the same input yields different
 * ids; an omitted profile source becomes AI.
 */
@Serializable
data class MealItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    @SerialName("estimated_weight_g") val estimatedWeightG: Double,
    @SerialName("calories_kcal") val caloriesKcal: Double,
    @SerialName("protein_g") val proteinG: Double,
    @SerialName("fat_g") val fatG: Double,
    @SerialName("carbs_g") val carbsG: Double,
    val confidence: Double,
    @SerialName("profile_id") val profileId: String? = null,
    @SerialName("nutrition_per_100g") val nutritionPer100: NutritionPer100? = null,
    @SerialName("profile_source") val profileSource: FoodProfileSource = FoodProfileSource.AI,
    @SerialName("resolution_trace") val resolutionTrace: MealResolutionTrace? = null,
    val identity: FoodIdentityRef? = null,
    @SerialName("food_identity_id") val foodIdentityId: String? = null,
    @SerialName("nutrition_profile_version_id") val nutritionProfileVersionId: String? = null
)
