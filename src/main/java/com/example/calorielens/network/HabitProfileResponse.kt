/*
 * Serializable shape of a habit profile reply: a learning flag plus explicit, learned and
 * suppressed preference lists and frequent products, each taking its default when missing from the
 * JSON.
 */
package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HabitProfileResponse(
    @SerialName("learning_enabled")
    val learningEnabled: Boolean = true,
    val explicit: List<HabitPreferenceResponse> = emptyList(),
    val learned: List<HabitPreferenceResponse> = emptyList(),
    val suppressed: List<HabitPreferenceResponse> = emptyList(),
    @SerialName("frequent_products")
    val frequentProducts: List<FrequentProductResponse> = emptyList(),
)
