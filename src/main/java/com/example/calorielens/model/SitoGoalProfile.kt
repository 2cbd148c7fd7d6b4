/*
 * Stores body measurements, activity level, weight goal and pace, along with optional manual
 * calorie and macro values that default to null, as one serializable value.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any
 * field and fills it from these defaults.
 */
@Serializable
data class SitoGoalProfile(
    val sex: SitoSex = SitoSex.FEMALE,
    val ageYears: Int = 28,
    val heightCm: Int = 170,
    val currentWeightKg: Double = 65.0,
    val targetWeightKg: Double = 60.0,
    val activity: SitoActivity = SitoActivity.LOW_ACTIVE,
    val weightGoal: SitoWeightGoal = SitoWeightGoal.LOSE,
    val pace: SitoGoalPace = SitoGoalPace.GENTLE,
    val manualCaloriesKcal: Int? = null,
    val manualProteinG: Double? = null,
    val manualFatG: Double? = null,
    val manualCarbsG: Double? = null,
    val calculationVersion: String = SITO_GOAL_CALCULATION_VERSION
)
