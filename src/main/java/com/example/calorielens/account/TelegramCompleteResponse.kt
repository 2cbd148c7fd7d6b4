package com.example.calorielens.account

import kotlinx.serialization.Serializable

/**
 * Reply to a login poll or a test login: status stays "pending" until the login is done, and a
 * finished login carries its session.
 */
@Serializable
data class TelegramCompleteResponse(
    val status: String,
    val session: AccountSession? = null,
) {
    fun requireSession(): AccountSession = checkNotNull(session) { "Login finished without a session" }
}
