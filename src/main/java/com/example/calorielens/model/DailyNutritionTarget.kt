/*
 * Holds a day's calorie and macronutrient targets, plus the maintenance baseline, adjustment and
 * manual-calorie flag.
 */
package com.example.calorielens.model

data class DailyNutritionTarget(
    val caloriesKcal: Int,
    val proteinG: Int,
    val fatG: Int,
    val carbsG: Int,
    val maintenanceCaloriesKcal: Int,
    val calorieAdjustmentKcal: Int,
    val usesManualCalories: Boolean,
    val calculationVersion: String
)
