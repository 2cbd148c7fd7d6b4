/*
 * Serializable snapshot of local habit data: an owner id, an optional profile, and queued
 * operations.
 */
package com.example.calorielens.data

import com.example.calorielens.network.HabitProfileResponse
import kotlinx.serialization.Serializable

@Serializable
data class LocalHabitState(
    val ownerUserId: String? = null,
    val profile: HabitProfileResponse? = null,
    val operations: List<LocalHabitOperation> = emptyList()
)
