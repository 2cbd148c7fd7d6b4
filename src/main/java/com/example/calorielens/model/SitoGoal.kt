package com.example.calorielens.model

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Stamped into every DailyNutritionTarget as calculationVersion.
 */
const val SITO_GOAL_CALCULATION_VERSION = "mifflin-tdee-2026-v1"
const val NIH_BODY_WEIGHT_PLANNER_URL = "https://www.niddk.nih.gov/bwp"
private const val MACRO_REFERENCE_BMI = 25.0

/**
 * Maps legacy activity values onto the current activity tiers; current values
 * are returned unchanged.
 */
@Suppress("DEPRECATION")
fun SitoActivity.normalizedActivity(): SitoActivity = when (this) {
    SitoActivity.LOW -> SitoActivity.INACTIVE
    SitoActivity.MEDIUM -> SitoActivity.ACTIVE
    SitoActivity.HIGH, SitoActivity.VERY_HIGH -> SitoActivity.VERY_ACTIVE
    else -> this
}

/**
 * Legacy values are normalized first, so any value still unmapped throws IllegalStateException.
 */
fun SitoActivity.activityFactor(): Double = when (normalizedActivity()) {
    SitoActivity.INACTIVE -> 1.2
    SitoActivity.LOW_ACTIVE -> 1.375
    SitoActivity.ACTIVE -> 1.55
    SitoActivity.VERY_ACTIVE -> 1.725
    else -> error("Legacy activity was not normalized: $this")
}

/**
 * Mifflin-St Jeor resting-energy equation:
 * male: 10 * weight + 6.25 * height - 5 * age + 5;
 * female: 10 * weight + 6.25 * height - 5 * age - 161.
 */
fun SitoGoalProfile.restingMetabolicRateKcal(): Double {
    // Out-of-range ages, heights and weights silently use the nearest bound.
    val age = ageYears.coerceIn(19, 100)
    val height = heightCm.coerceIn(120, 230)
    val weight = currentWeightKg.coerceIn(30.0, 300.0)
    val sexConstant = when (sex) {
        SitoSex.MALE -> 5.0
        SitoSex.FEMALE -> -161.0
    }
    // Example: female, 30 years, 165 cm, 60 kg gives 600 + 1031.25 - 150 - 161 = 1320.25 kcal.
    return 10.0 * weight + 6.25 * height - 5.0 * age + sexConstant
}

/** Estimated TDEE: resting metabolic rate times the activity factor. */
fun SitoGoalProfile.estimatedMaintenanceCaloriesKcal(): Int =
    (restingMetabolicRateKcal() * activity.activityFactor()).roundToInt()

/**
 * Protein and fat targets use a BMI-25 reference weight, capped at the
 * current weight. Calories continue to use measured weight.
 */
fun SitoGoalProfile.macroReferenceWeightKg(): Double {
    val heightM = heightCm.coerceIn(120, 230) / 100.0
    // Example: 170 cm gives 25 * 1.7 * 1.7 = 72.25 kg, so a 90 kg person uses 72.25 kg.
    val cap = MACRO_REFERENCE_BMI * heightM * heightM
    return min(currentWeightKg.coerceIn(30.0, 300.0), cap)
}

private fun SitoGoalProfile.calorieFloorKcal(): Int = when (sex) {
    SitoSex.MALE -> 1500
    SitoSex.FEMALE -> 1200
}

/**
 * Daily nutrition target derived from the goal profile.
 *
 * Defaults:
 * - gentle loss: -15 percent behind the TDEE estimate
 * - steady loss: -25 percent behind the TDEE estimate
 * - gentle gain: +10 percent, steady gain: +15 percent over the TDEE estimate
 * - calculated calories never drop below the sex-specific floor; manual
 *   calories never below 1000
 * - protein: 1.6 grams/kg reference weight, 1.8 grams/kg for loss
 * - fat: 0.8 grams/kg reference weight, clamped to 20-35 percent of calories
 */
fun SitoGoalProfile.dailyTarget(): DailyNutritionTarget {
    val maintenanceCalories = estimatedMaintenanceCaloriesKcal()
    val energyFactor = when (weightGoal) {
        SitoWeightGoal.LOSE -> if (pace == SitoGoalPace.GENTLE) 0.85 else 0.75
        SitoWeightGoal.MAINTAIN -> 1.0
        SitoWeightGoal.GAIN -> if (pace == SitoGoalPace.GENTLE) 1.10 else 1.15
    }
    // With maintenance 1800 and steady loss, 1350 stays for women but becomes 1500 for men.
    val calculatedCalories = (maintenanceCalories * energyFactor)
        .roundToInt()
        .coerceAtLeast(calorieFloorKcal())
    // A manual value replaces the calculated one and skips the sex-specific floor.
    val calories = manualCaloriesKcal?.coerceAtLeast(1_000) ?: calculatedCalories

    val referenceWeight = macroReferenceWeightKg()
    val autoProtein = referenceWeight * if (weightGoal == SitoWeightGoal.LOSE) 1.8 else 1.6
    val minimumFatGrams = calories * 0.20 / 9.0
    val maximumFatGrams = calories * 0.35 / 9.0
    // At 2000 kcal the fat bounds are about 44.4 to 77.8 g.
    val autoFat = (referenceWeight * 0.8).coerceIn(minimumFatGrams, maximumFatGrams)

    var protein = manualProteinG?.coerceAtLeast(0.0) ?: autoProtein
    var fat = manualFatG?.coerceAtLeast(0.0) ?: autoFat

    // With automatic carbs, when protein and fat exceed the calorie budget,
    // shrink automatic fat first (not below its floor), then automatic protein.
    if (manualCarbsG == null) {
        if (manualFatG == null && protein * 4.0 + fat * 9.0 > calories) {
            // Fat only shrinks here. If protein alone exceeds the budget, fat stays at its 20
            // percent floor.
            fat = maxOf(minimumFatGrams, (calories - protein * 4.0) / 9.0).coerceAtMost(fat)
        }
        if (manualProteinG == null && protein * 4.0 + fat * 9.0 > calories) {
            // Protein takes what fat leaves and is never negative.
            protein = ((calories - fat * 9.0) / 4.0).coerceAtLeast(0.0)
        }
    }

    // Because of the zero clamp, manual macros can add up to more than calories.
    val carbs = manualCarbsG?.coerceAtLeast(0.0)
        ?: ((calories - protein * 4.0 - fat * 9.0) / 4.0).coerceAtLeast(0.0)
    return DailyNutritionTarget(
        caloriesKcal = calories,
        proteinG = protein.roundToInt(),
        fatG = fat.roundToInt(),
        carbsG = carbs.roundToInt(),
        maintenanceCaloriesKcal = maintenanceCalories,
        calorieAdjustmentKcal = calories - maintenanceCalories,
        usesManualCalories = manualCaloriesKcal != null,
        calculationVersion = SITO_GOAL_CALCULATION_VERSION,
    )
}
