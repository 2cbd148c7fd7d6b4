/*
 * Serializable enum recording a profile's origin; toMealItem gives AI profiles lower confidence.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class FoodProfileSource {
    BUILT_IN,
    BARCODE,
    AI,
    PERSONAL,
    MANUAL
}
