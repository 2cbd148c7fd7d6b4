/*
 * Holds one serializable snapshot of locally stored data: meal records, personal food profiles, a
 * goal profile with revision and sync flags, and a diary operation journal with dead letters and
 * writer state.
 */
package com.example.calorielens.data

import com.example.calorielens.model.FoodProfile
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.SitoGoalProfile
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills absent keys from those defaults, and SitoStore()
 * yields an empty store.
 */
@Serializable
data class SitoStore(
    val ownerUserId: String? = null,
    val records: List<MealRecord> = emptyList(),
    val personalProfiles: List<FoodProfile> = emptyList(),
    val goalProfile: SitoGoalProfile? = null,
    val goalProfileRevision: Long = 0,
    val goalProfileLocalRevision: Long = 0,
    val goalProfileSyncInitialized: Boolean = false,
    val goalProfilePendingSync: Boolean = false,
    val goalProfileEditedAtMillis: Long = 0,
    val diaryOperations: List<LocalDiaryOperation> = emptyList(),
    val diaryDeadLetters: List<DiaryDeadLetter> = emptyList(),
    val diaryWriter: DiaryWriterState? = null,
    val diaryJournalInitialized: Boolean = false,
    val diaryRestoreCompleted: Boolean = false
)
