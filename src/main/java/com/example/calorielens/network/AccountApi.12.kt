package com.example.calorielens.network

import com.example.calorielens.account.AccountUser
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient

class AccountApi(
    private val client: OkHttpClient,
) {

    /**
     * SerialName maps the camelCase properties to the snake_case JSON keys; client already matches
     * its key.
     */
    @Serializable
    private data class TestSessionRequest(
        @SerialName("device_id")
        val deviceId: String,
        @SerialName("consent_version")
        val consentVersion: String,
        val client: String,
    )

    @Serializable
    private data class UpdateProfileRequest(
        @SerialName("display_name")
        val displayName: String?,
    )

    /**
     * The response nests the account under a "user" key.
     */
    @Serializable
    private data class UserEnvelope(
        val user: AccountUser,
    )

}
