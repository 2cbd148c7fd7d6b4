/*
 * Immutable snapshot of screen state: the stored data plus loading, syncing, offline and error
 * fields for diary, habits and goal profile.
 */
package com.example.calorielens

import com.example.calorielens.data.SitoStore
import com.example.calorielens.network.HabitProfileResponse

data class SitoUiState(
    val store: SitoStore = SitoStore(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val isDiarySyncing: Boolean = false,
    val diarySyncError: String? = null,
    val diaryTransferRequired: Boolean = false,
    val habitProfile: HabitProfileResponse? = null,
    val isHabitsLoading: Boolean = false,
    val habitsOffline: Boolean = false,
    val habitsPendingSync: Boolean = false,
    val habitsError: String? = null,
    val goalProfileSyncError: String? = null
)
