/*
 * Checks the daily target a SitoGoalProfile computes. Maintenance is computed from sex, age,
 * height and weight, then multiplied by an activity factor. The target then moves for losing or
 * gaining, inputs out of range are clamped, a minimum per sex applies, and old activity values use
 * the current factors. Manual calories override the calculation, and fat shrinks before protein.
 */
package com.example.calorielens.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SitoGoalTest {
    private val woman = SitoGoalProfile(
        sex = SitoSex.FEMALE, ageYears = 30, heightCm = 165, currentWeightKg = 60.0,
        activity = SitoActivity.INACTIVE, weightGoal = SitoWeightGoal.MAINTAIN
    )

    @Test
    fun dailyTargetFollowsMifflinStJeorAndMacroRules() {
        val target = woman.dailyTarget()
        // 1320.25 kcal resting * 1.2 = 1584; protein 1.6 g/kg, fat 0.8 g/kg, carbs take the rest.
        assertEquals(1584, target.caloriesKcal)
        assertEquals(1584, target.maintenanceCaloriesKcal)
        assertEquals(0, target.calorieAdjustmentKcal)
        assertEquals(96, target.proteinG)
        assertEquals(48, target.fatG)
        // Carbs take the remaining calories: (1584 − 96 × 4 − 48 × 9) / 4 = 768 / 4 = 192 g.
        assertEquals(192, target.carbsG)
        assertFalse(target.usesManualCalories)
        assertEquals(SITO_GOAL_CALCULATION_VERSION, target.calculationVersion)
    }

    @Test
    fun lossAndGainPacesAndTheSexFloor() {
        // Both paces move the target 238 kcal away from the 1584 maintenance: down for the gentle
        // loss and up for the steady gain.
        assertEquals(1346, woman.copy(weightGoal = SitoWeightGoal.LOSE, pace = SitoGoalPace.GENTLE).dailyTarget().caloriesKcal)
        assertEquals(1822, woman.copy(weightGoal = SitoWeightGoal.GAIN, pace = SitoGoalPace.STEADY).dailyTarget().caloriesKcal)
        // Out-of-range values use the nearest bound, and the calculated target never drops below 1500 for men.
        val small = SitoGoalProfile(
            sex = SitoSex.MALE, ageYears = 120, heightCm = 100, currentWeightKg = 10.0,
            activity = SitoActivity.INACTIVE, weightGoal = SitoWeightGoal.LOSE, pace = SitoGoalPace.STEADY
        )
        // 666 is 1.2 × 555, the resting value from the clamped inputs. The floor lifts the loss
        // target to 1500, even though that is above the 666 maintenance.
        assertEquals(666, small.estimatedMaintenanceCaloriesKcal())
        assertEquals(1500, small.dailyTarget().caloriesKcal)
    }

    @Test
    @Suppress("DEPRECATION")
    fun legacyActivityValuesUseTheCurrentFactors() {
        // LOW gives exactly the INACTIVE target, so it is read with the same 1.2 factor.
        assertEquals(woman.dailyTarget(), woman.copy(activity = SitoActivity.LOW).dailyTarget())
        assertEquals(1.55, SitoActivity.MEDIUM.activityFactor(), 0.0)
        assertEquals(1.725, SitoActivity.VERY_HIGH.activityFactor(), 0.0)
    }

    @Test
    fun manualCaloriesShrinkAutomaticFatThenProtein() {
        val tall = SitoGoalProfile(
            sex = SitoSex.MALE, ageYears = 40, heightCm = 230, currentWeightKg = 300.0,
            weightGoal = SitoWeightGoal.LOSE, manualCaloriesKcal = 400
        )
        val target = tall.dailyTarget()
        // Manual calories stay at least 1000; fat falls to its 20 % floor, protein takes the rest.
        assertEquals(1000, target.caloriesKcal)
        assertTrue(target.usesManualCalories)
        // 20 % of 1000 kcal is 200 kcal, which is 22 g of fat at 9 kcal/g. Protein at 200 g × 4 =
        // 800 kcal takes nearly all the rest, which leaves nothing for carbs.
        assertEquals(22, target.fatG)
        assertEquals(200, target.proteinG)
        assertEquals(0, target.carbsG)
    }
}
