/*
 * Holds one captured meal as an immutable, serializable record of its status, media, optional
 * analysis, error and queue reason.
 */
package com.example.calorielens.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Unless given, each record gets a random UUID id, revision 1, and created and updated times equal
 * to capturedAtMillis.
 */
@Serializable
data class MealRecord(
    val id: String = UUID.randomUUID().toString(),
    val revision: Int = 1,
    val eventId: String? = null,
    val capturedAtMillis: Long,
    val createdAtMillis: Long = capturedAtMillis,
    val updatedAtMillis: Long = capturedAtMillis,
    val source: MealSource,
    val status: MealStatus,
    val analysis: MealAnalysis? = null,
    val media: MealMedia = MealMedia(),
    val errorMessage: String? = null,
    val queueReason: MealQueueReason? = null,
)
