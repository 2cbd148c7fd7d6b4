/*
 * Holds a meal's diary operations, an error code, and a timestamp that defaults to construction
 * time.
 */
package com.example.calorielens.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryDeadLetter(
    val mealId: String,
    val operations: List<LocalDiaryOperation>,
    val errorCode: String,
    val quarantinedAtMillis: Long = System.currentTimeMillis(),
)
