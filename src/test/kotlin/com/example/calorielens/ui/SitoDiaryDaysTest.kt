/*
 * Checks diaryDays, which groups meal records into days by local date, with the newest day and the
 * newest meal first. It also checks each day's summary line, which uses the Russian plural for
 * meals and groups thousands with a space.
 */
package com.example.calorielens.ui

import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.MealTotal
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

class SitoDiaryDaysTest {
    /**
     * The local time is turned into epoch millis in the system zone, the same zone the assertions
     * use to read dates back.
     */
    private fun meal(at: LocalDateTime, kcal: Double = 100.0) = MealRecord(
        capturedAtMillis = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        source = MealSource.MANUAL,
        status = MealStatus.CONFIRMED,
        analysis = MealAnalysis(emptyList(), MealTotal(kcal, 0.0, 0.0, 0.0), 1.0, ""),
    )

    @Test
    fun mealsAreGroupedByDateNewestFirstAndYearsStayApart() {
        val today = LocalDate.now().atTime(9, 0)
        // This date has the same day and month as today one year earlier, so grouping by day and
        // month alone would merge it with today.
        val lastYear = today.minusYears(1)
        val breakfast = meal(today)
        val dinnerLastYear = meal(lastYear.withHour(20))
        val lunchLastYear = meal(lastYear.withHour(13))
        val days = diaryDays(listOf(lunchLastYear, breakfast, dinnerLastYear))

        assertEquals(listOf(today.toLocalDate(), lastYear.toLocalDate()), days.map { it.date })
        assertEquals(listOf("Сегодня", lastYear.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli().dayLabel()), days.map { it.label })
        assertEquals(listOf(dinnerLastYear, lunchLastYear), days[1].records)
    }

    @Test
    fun daySummaryLineCountsMealsWithTheirPluralAndCalories() {
        val day = LocalDate.of(2025, 3, 5).atTime(12, 0)
        assertEquals("2 приёма · 1 250 ккал", diaryDays(listOf(meal(day, 1000.0), meal(day, 250.0))).single().summaryLine())
        // 11 takes the "many" plural form, and 11 default meals of 100 kcal sum to 1 100.
        assertEquals("11 приёмов · 1 100 ккал", diaryDays(List(11) { meal(day) }).single().summaryLine())
    }
}
