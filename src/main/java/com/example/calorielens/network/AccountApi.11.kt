package com.example.calorielens.network

import com.example.calorielens.model.SitoGoalProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class AccountApi {
    private companion object

    @Serializable
    private data class SavePreferencesRequest(
        @SerialName("base_revision") val baseRevision: Long,
        @SerialName("goal_profile") val goalProfile: SitoGoalProfile?
    )

    /**
     * Both fields are non-null and have no defaults, so every encoded body includes them.
     */
    @Serializable
    private data class TelegramStartRequest(
        @SerialName("device_id") val deviceId: String,
        @SerialName("consent_version") val consentVersion: String
    )

    @Serializable
    private data class TelegramCompleteRequest(
        @SerialName("challenge_id") val challengeId: String,
        @SerialName("poll_token") val pollToken: String
    )
}
