/*
 * Serializable pace choice; in dailyTarget, GENTLE gives the smaller calorie cut or surplus than
 * STEADY.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class SitoGoalPace { GENTLE, STEADY }
