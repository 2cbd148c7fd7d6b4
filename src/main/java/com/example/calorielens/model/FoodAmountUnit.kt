/*
 * Serializable set of units in which a food amount can be given.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class FoodAmountUnit {
    G,
    ML,
    PIECE,
    SERVING
}
