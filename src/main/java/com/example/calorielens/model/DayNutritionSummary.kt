/*
 * Pairs a day's combined meal total with the number of meals counted.
 */
package com.example.calorielens.model

data class DayNutritionSummary(
    val total: MealTotal,
    val mealCount: Int
)
