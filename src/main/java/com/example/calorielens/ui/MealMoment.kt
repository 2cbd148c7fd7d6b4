package com.example.calorielens.ui

/**
 * image may be null, and state is Ready unless a caller passes another.
 */
data class MealMoment(
    val time: String,
    val source: String,
    val title: String,
    val subtitle: String,
    val image: Int? = null,
    val state: MealState = MealState.Ready
)
