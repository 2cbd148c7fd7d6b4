/*
 * Immutable UI state holding habit preferences in three lists, plus frequent products and status
 * flags.
 */
package com.example.calorielens.ui

/**
 * Defaults give empty lists, learning on, online and nothing waiting to sync.
 */
internal data class HabitsUiState(
    val explicit: List<HabitPreferenceUi> = emptyList(),
    val learned: List<HabitPreferenceUi> = emptyList(),
    val suppressed: List<HabitPreferenceUi> = emptyList(),
    val frequentProducts: List<String> = emptyList(),
    val learningEnabled: Boolean = true,
    val isOffline: Boolean = false,
    val hasPendingSync: Boolean = false
)
