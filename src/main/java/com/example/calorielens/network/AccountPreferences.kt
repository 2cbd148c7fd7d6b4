/*
 * Holds a required revision plus a goal profile and update time, which default to null when their
 * snake_case keys are absent.
 */
package com.example.calorielens.network

import com.example.calorielens.model.SitoGoalProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountPreferences(
    val revision: Long,
    @SerialName("goal_profile")
    val goalProfile: SitoGoalProfile? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null
)
