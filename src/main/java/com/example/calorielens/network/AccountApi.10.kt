package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType

class AccountApi {

    private companion object {
        /**
         * Shared with DataSyncApi so request bodies from both classes carry the same JSON content
         * type.
         */
        val JSON_MEDIA_TYPE: MediaType = DataSyncApi.JSON_MEDIA_TYPE
    }

    // -- Habit suppression --

    @Serializable
    private data class HabitSuppressionRequest(
        @SerialName("food_identity_id") val foodIdentityId: String,
        val attribute: String,
        val suppressed: Boolean,
    )

    @Serializable
    private data class HabitSuppressionResponse(
        val suppressed: Boolean,
    )

    // -- Auth endpoints --

    @Serializable
    private data class LogoutRequest(
        @SerialName("all_devices") val allDevices: Boolean,
    )

    /**
     * SerialName makes this serialize as refresh_token; without it the key would be refreshToken.
     */
    @Serializable
    private data class RefreshRequest(
        @SerialName("refresh_token") val refreshToken: String,
    )
}
