package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.analytics.AnalyticsValue
import com.example.calorielens.data.MealRepository
import com.example.calorielens.model.AudioCaptureQuality
import com.example.calorielens.model.FoodProfile
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.SitoGoalProfile
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MealRepository(application.applicationContext)
    private val analytics = AnalyticsRepository(application.applicationContext)
    private val _state = MutableStateFlow(SitoUiState())
    /**
     * Scheduled photo-analysis jobs, keyed by event id, so a later capture can cancel them.
     */
    private val pendingPendantAnalysis: MutableMap<String, Job> = mutableMapOf()

    fun savePersonalProfile(profile: FoodProfile) {
        viewModelScope.launch {
            val current = _state.value
            _state.value = current.copy(
                store = repository.savePersonalProfile(profile)
            )
        }
    }

    fun deletePersonalProfile(profileId: String) {
        viewModelScope.launch {
            val current = _state.value
            _state.value = current.copy(
                store = repository.deletePersonalProfile(profileId)
            )
        }
    }

    fun saveGoalProfile(goalProfile: SitoGoalProfile) {
        viewModelScope.launch {
            val current = _state.value
            _state.value = current.copy(
                store = repository.saveGoalProfile(goalProfile)
            )
            // Runs after the saved goal is in state, so the sync sees it.
            synchronizeGoalProfile()
        }
    }

    suspend fun recordPendantMedia(
        eventId: String,
        capturedAtMillis: Long,
        photoPath: String? = null,
        audioPath: String? = null,
        audioQuality: AudioCaptureQuality? = null
    ) {
        val now = System.currentTimeMillis()
        val existingRecord = findPendantRecordByEventId(_state.value.store.records, eventId)
        val nextEventId = existingRecord?.eventId ?: eventId
        val previousMedia = existingRecord?.media ?: MealMedia()
        val nextMedia = previousMedia.copy(
            photoPath = photoPath ?: existingRecord?.media?.photoPath,
            audioPath = audioPath ?: existingRecord?.media?.audioPath,
            audioQuality = if (audioPath != null) {
                audioQuality ?: existingRecord?.media?.audioQuality
            } else {
                existingRecord?.media?.audioQuality
            }
        )
        // For a new record this is always true, because no media compares equal to a MealMedia
        // instance, so every first capture counts as a transfer.
        val changed = existingRecord?.media != nextMedia
        val nextStatus = pendantStatusAfterMedia(existingRecord?.status, changed)
        val preserveTerminalStatus = nextStatus == MealStatus.CONFIRMED ||
            nextStatus == MealStatus.READY
        val nextSource = when {
            nextMedia.photoPath != null && nextMedia.audioPath != null -> {
                MealSource.PENDANT_PHOTO_AUDIO
            }
            nextMedia.photoPath != null -> MealSource.PENDANT_PHOTO
            else -> MealSource.PENDANT_AUDIO
        }
        val nextRecord = (existingRecord ?: MealRecord(
            eventId = nextEventId,
            capturedAtMillis = capturedAtMillis.takeIf { it > 0L } ?: now,
            source = nextSource,
            status = MealStatus.QUEUED
        )).copy(
            updatedAtMillis = now,
            source = nextSource,
            status = nextStatus,
            media = nextMedia,
            lastError = null,
            queueReason = when {
                // READY and CONFIRMED records drop their queue reason, since they are no longer
                // waiting for anything.
                preserveTerminalStatus -> null
                nextMedia.photoPath != null && nextMedia.audioPath == null -> {
                    MealQueueReason.WAITING_FOR_VOICE
                }
                else -> MealQueueReason.WAITING_FOR_ANALYSIS
            }
        )
        _state.value = _state.value.copy(
            store = repository.upsertRecord(nextRecord)
        )
        if (changed) {
            analytics.track(
                name = "transfer_completed",
                flowId = analyticsFlowId(nextRecord),
                source = nextRecord.source.analyticsName(),
                result = "success",
                properties = mapOf("bytes_bucket" to AnalyticsValue.Text(nextMedia.bytesBucket()))
            )
        }
        // Fires only the first time an event id is seen; later media for the same event reports
        // only the transfer.
        if (existingRecord == null) {
            analytics.track(
                name = "capture_completed",
                flowId = analyticsFlowId(nextRecord),
                source = nextRecord.source.analyticsName(),
                result = "success",
                properties = buildMap {
                    // Audio quality properties are sent only when the caller passed a quality for
                    // this call.
                    if (audioQuality != null) {
                        put("audio_degraded", AnalyticsValue.Flag(audioQuality.degraded))
                        put("dropped_blocks", AnalyticsValue.Number(audioQuality.droppedBlocks))
                    }
                }
            )
        }
        scheduleDiarySync()
        // Photo-only records go through the photo analysis schedule; the rest start analysis right away.
        if (nextRecord.status != MealStatus.READY && nextRecord.status != MealStatus.CONFIRMED) {
            if (nextMedia.photoPath != null && nextMedia.audioPath == null) {
                schedulePendantPhotoAnalysis(nextEventId)
            } else {
                // Cancels any photo analysis still scheduled for this event, so an event that
                // later gets audio is not analysed twice.
                pendingPendantAnalysis.remove(nextEventId)?.cancel()
                viewModelScope.launch {
                    runPendantAnalysis(nextEventId)
                }
            }
        }
    }

}
