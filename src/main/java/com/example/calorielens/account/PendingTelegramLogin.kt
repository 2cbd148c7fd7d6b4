/*
 * Serializable pending Telegram login state; every field, including the expiry, is a plain string.
 */
package com.example.calorielens.account

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingTelegramLogin(
    val challengeId: String,
    val pollToken: String,
    val expiresAt: String,
)
