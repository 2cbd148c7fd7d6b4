/*
 * Models the JSON reply that starts a Telegram sign-in challenge.
 */
package com.example.calorielens.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is required when decoding, and expiresAt stays an unparsed string.
 */
@Serializable
data class TelegramStartResponse(
  @SerialName("challenge_id") val challengeId: String,
  @SerialName("authorization_url") val authorizationUrl: String,
  @SerialName("poll_token") val pollToken: String,
  @SerialName("expires_at") val expiresAt: String,
)
