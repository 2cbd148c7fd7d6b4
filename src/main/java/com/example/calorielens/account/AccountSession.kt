/*
 * Serializable record of a token pair, their expiry times and the signed-in user, mapped to
 * snake_case JSON keys.
 */
package com.example.calorielens.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Expiry fields stay raw strings, and AccountSessionManager parses them as ISO-8601 instants,
 * treating unparsable values as expired.
 */
@Serializable
data class AccountSession(
    @SerialName("token_type") val tokenType: String = "Bearer",
    @SerialName("access_token") val accessToken: String,
    @SerialName("access_expires_at") val accessExpiresAt: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("refresh_expires_at") val refreshExpiresAt: String,
    val user: AccountUser,
)
