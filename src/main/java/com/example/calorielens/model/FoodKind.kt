/*
 * Serializable enum classifying a food as a product, a dish or a drink.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class FoodKind {
    PRODUCT,
    DISH,
    DRINK
}
