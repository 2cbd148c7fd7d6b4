/*
 * Day-progress states, each with the Russian label shown for it; resolveDayStatus picks one.
 */
package com.example.calorielens.ui

enum class SitoDayStatus(val label: String) {
    NO_GOAL("Без ориентира"),
    DAY_STARTED("День начался"),
    IN_RHYTHM("В ритме"),
    NEAR_GOAL("Осталось немного"),
    GOAL_REACHED("Ориентир закрыт"),
    OVER_GOAL("Ориентир пройден"),
}
