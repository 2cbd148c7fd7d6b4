/*
 * Serializable goal; dailyTarget cuts, keeps or raises maintenance calories, and LOSE raises
 * protein.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class SitoWeightGoal { LOSE, MAINTAIN, GAIN }
