/*
 * Turns goal, eaten calories and meal count into a day status, and an hour or active-day count
 * into advice; the first matching branch wins.
 */
package com.example.calorielens.ui

fun resolveDayStatus(goalCalories: Int?, eatenCalories: Int, mealCount: Int): SitoDayStatus = when {
    goalCalories == null -> SitoDayStatus.NO_GOAL
    mealCount == 0 -> SitoDayStatus.DAY_STARTED
    eatenCalories > goalCalories -> SitoDayStatus.OVER_GOAL
    // Only equality lands here, since totals above the goal matched the branch before.
    eatenCalories >= goalCalories -> SitoDayStatus.GOAL_REACHED
    // Example: goal 2000 and 1700 eaten give 0.85, NEAR_GOAL; 1699 stays IN_RHYTHM.
    eatenCalories.toDouble() / goalCalories >= 0.85 -> SitoDayStatus.NEAR_GOAL
    else -> SitoDayStatus.IN_RHYTHM
}

fun dayHeaderAdvice(hour: Int): String = when (hour) {
    in 0..10  -> "С добрым. Кулон уже с тобой — просто живи день."
    in 11..16 -> "Идёт как идёт. Ты фиксируешь, остальное — на нас."
    in 17..21 -> "Хороший день. Ничего не считал в уме — и правильно."
    else      -> "День закрывается. Что было — уже записано. Отдыхай."
}

fun weekRhythmAdvice(activeDays: Int): String = when {
    activeDays >= 5 -> "Пять дней ты был рядом с собой. Один тише — и это тоже нормально."
    activeDays >= 2 -> "Ритм уже появляется. Без гонки и без оценок."
    activeDays == 1 -> "Один день уже есть. Дальше — как получится."
    else            -> "Первый приём уже скоро."
}
