/*
 * Per-list counts of meals, photo captures and audio captures.
 */
package com.example.calorielens.model

data class MealCaptureStats(
    val mealCount: Int,
    val photoCount: Int,
    val audioCount: Int
)
