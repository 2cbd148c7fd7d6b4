package com.example.calorielens.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in user as the backend returns it; the id binds local data to this account and a
 * missing display_name decodes as null.
 */
@Serializable
data class AccountUser(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
)
