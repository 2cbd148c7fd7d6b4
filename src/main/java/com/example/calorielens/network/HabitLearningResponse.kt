/*
 * Serializable wrapper for one required flag, read from the learning_enabled key.
 */
package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HabitLearningResponse(
    @SerialName("learning_enabled")
    val learningEnabled: Boolean
)
