/*
 * Serializable enum saying whether nutrition refers to 100 g, 100 ml or a serving.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class FoodNutritionBasis {
    PER_100_G,
    PER_100_ML,
    PER_SERVING
}
