package com.example.calorielens.ui

/**
 * Ready is MealMoment's default; reordering entries changes their ordinal values.
 */
enum class MealState {
    Ready,
    Processing,
    Clarify
}
