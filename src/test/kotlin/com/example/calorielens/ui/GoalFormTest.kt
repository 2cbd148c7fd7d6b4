/*
 * Checks goalProfileFromForm and goalFieldError. goalProfileFromForm turns the goal form's text
 * fields into a SitoGoalProfile, or gives null if any field fails. goalFieldError gives the range
 * message for a value outside its range and an empty string otherwise.
 */
package com.example.calorielens.ui

import com.example.calorielens.model.SitoActivity
import com.example.calorielens.model.SitoGoalPace
import com.example.calorielens.model.SitoGoalProfile
import com.example.calorielens.model.SitoSex
import com.example.calorielens.model.SitoWeightGoal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GoalFormTest {
    /**
     * The four manual fields are calories, protein, fat and carbs, in that order. The expected
     * profile below is built with the default calculation version, not the base's "old" one.
     */
    private fun save(age: String = "30", weight: String = "72,5", manual: List<String> = listOf("", "", "", "")) =
        goalProfileFromForm(
            base = SitoGoalProfile(calculationVersion = "old"),
            sex = SitoSex.MALE, age = age, height = "180", currentWeight = weight, targetWeight = "70",
            activity = SitoActivity.ACTIVE, weightGoal = SitoWeightGoal.MAINTAIN, pace = SitoGoalPace.STEADY,
            manual = manual,
        )

    @Test
    fun validFormIsSavedWithEmptyManualFieldsLeftToTheCalculation() {
        // A comma decimal such as 72,5 parses. A blank " " manual field becomes null, the same as
        // an empty one, which leaves that value to the calculation.
        assertEquals(
            SitoGoalProfile(
                sex = SitoSex.MALE, ageYears = 30, heightCm = 180, currentWeightKg = 72.5, targetWeightKg = 70.0,
                activity = SitoActivity.ACTIVE, weightGoal = SitoWeightGoal.MAINTAIN, pace = SitoGoalPace.STEADY,
                manualCaloriesKcal = 2100, manualProteinG = null, manualFatG = 60.0, manualCarbsG = null,
            ),
            save(manual = listOf("2100", " ", "60", "")),
        )
    }

    @Test
    fun anyValueOutOfRangeOrNotANumberSavesNothing() {
        assertNull(save(age = "18"))
        assertNull(save(weight = "много"))
        assertNull(save(manual = listOf("900", "", "", "")))
        assertEquals("от 19 до 100", goalFieldError("18", 19.0..100.0))
        assertEquals("", goalFieldError("19", 19.0..100.0))
    }
}
