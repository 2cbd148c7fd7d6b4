package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.data.LocalHabitOperation
import com.example.calorielens.model.MealRecord
import com.example.calorielens.network.AccountApiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private fun scheduleHabitSync() {
        // Repeated calls while a job is pending add nothing: the first call's 30-second delay
        // stands and is not restarted.
        if (diaryUserId == null || habitSyncJob?.isActive == true) return
        habitSyncJob = viewModelScope.launch {
            delay(30_000)
            // Cleared before syncing, so a schedule call made while this sync runs starts a fresh
            // job instead of being dropped as already active.
            habitSyncJob = null
            synchronizeHabits()
        }
    }

    private suspend fun applyHabitOperation(accessToken: String, operation: LocalHabitOperation) {
        // Missing required fields throw IllegalArgumentException, and an unknown kind throws
        // IllegalStateException.
        when (operation.kind) {
            "learning" -> accountApi.setHabitLearning(accessToken, requireNotNull(operation.enabled))
            "suppression" -> {
                val overrideId = operation.overrideId
                if (overrideId != null) {
                    try {
                        accountApi.deleteHabitOverride(accessToken, overrideId)
                    } catch (error: AccountApiException) {
                        // An override that is already gone is not an error.
                        if (error.status != 404) throw error
                    }
                }
                val foodId = requireNotNull(operation.foodIdentityId)
                val attribute = requireNotNull(operation.attribute)
                accountApi.setHabitSuppression(
                    accessToken,
                    foodId,
                    attribute,
                    operation.enabled != false,
                )
            }
            "override" -> {
                val foodId = requireNotNull(operation.foodIdentityId)
                val attribute = requireNotNull(operation.attribute)
                // Suppression is switched off for this food and attribute before the override
                // value is saved.
                accountApi.setHabitSuppression(accessToken, foodId, attribute, false)
                accountApi.saveHabitOverride(
                    accessToken,
                    foodId,
                    attribute,
                    requireNotNull(operation.value),
                )
            }
            else -> error("Unsupported local habit operation: ${operation.kind}")
        }
    }

    private suspend fun restoreDiaryMedia(
        records: List<MealRecord>,
        accessToken: String,
    ): List<MealRecord> = records.map { record ->
        val eventId = record.eventId ?: record.id
        val photo = accountApi.downloadCaptureMedia(
            accessToken = accessToken,
            eventId = eventId,
            mediaKind = "photo",
            destinationDirectory = restoredMediaDirectory,
        )
        val audio = accountApi.downloadCaptureMedia(
            accessToken = accessToken,
            eventId = eventId,
            mediaKind = "audio",
            destinationDirectory = restoredMediaDirectory,
        )
        // A download that returns null sets that path to null, replacing any earlier path.
        record.copy(
            media = record.media.copy(
                photoPath = photo?.absolutePath,
                audioPath = audio?.absolutePath,
            ),
        )
    }

    private companion object {
        val ANALYSIS_RETRY_DELAYS_MS = longArrayOf()
    }
}
