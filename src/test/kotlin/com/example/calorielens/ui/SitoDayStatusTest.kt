/*
 * Checks resolveDayStatus. A missing goal wins first, then a day without meals, then eaten
 * calories compared with the goal.
 */
package com.example.calorielens.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class SitoDayStatusTest {
    @Test
    fun noGoalOutranksMealsAndNoMealsOutranksCalories() {
        assertEquals(SitoDayStatus.NO_GOAL, resolveDayStatus(goalCalories = null, eatenCalories = 900, mealCount = 2))
        assertEquals(SitoDayStatus.DAY_STARTED, resolveDayStatus(goalCalories = 2000, eatenCalories = 2500, mealCount = 0))
    }

    @Test
    fun eatenCaloriesAgainstTheGoal() {
        // For a 2000 goal, the step to NEAR_GOAL lies between 1699 and 1700, and one calorie past
        // the goal is already OVER_GOAL.
        assertEquals(SitoDayStatus.IN_RHYTHM, resolveDayStatus(2000, 1699, 2))
        assertEquals(SitoDayStatus.NEAR_GOAL, resolveDayStatus(2000, 1700, 2))
        assertEquals(SitoDayStatus.GOAL_REACHED, resolveDayStatus(2000, 2000, 3))
        assertEquals(SitoDayStatus.OVER_GOAL, resolveDayStatus(2000, 2001, 3))
    }
}
