package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class AccountApi {

    /**
     * Wire key is learning_enabled regardless of the property name.
     */
    @Serializable
    private data class HabitLearningRequest(
        @SerialName("learning_enabled") val learningEnabled: Boolean,
    )

    /**
     * Only foodIdentityId is renamed on the wire; other keys match property names.
     */
    @Serializable
    private data class HabitOverrideRequest(
        @SerialName("food_identity_id") val foodIdentityId: String,
        val attribute: String,
        val value: String,
    )

    @Serializable
    private data class HabitOverrideResponse(
        val id: String,
    )
}
