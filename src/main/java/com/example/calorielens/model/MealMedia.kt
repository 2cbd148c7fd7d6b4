/*
 * Serializable holder for a meal's optional photo path, audio path, transcript and audio quality,
 * all defaulting to null.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
data class MealMedia(
    val photoPath: String? = null,
    val audioPath: String? = null,
    val transcript: String? = null,
    val audioQuality: AudioCaptureQuality? = null
)
