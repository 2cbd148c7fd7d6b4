package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.data.MealRepository
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SitoViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: MealRepository
    private val analytics: AnalyticsRepository
    private val _state: MutableStateFlow<SitoUiState>

    /**
     * The default timestamp is taken when the function is called, not when the capture is stored.
     */
    fun recordPhoneVoice(audioPath: String, capturedAtMillis: Long = System.currentTimeMillis()) {
        submitCapture(MealSource.PHONE_VOICE, capturedAtMillis, MealMedia(audioPath = audioPath))
    }

    fun recordInterruptedPhoneVoice(audioPath: String, capturedAtMillis: Long = System.currentTimeMillis()) {
        // Saved directly with NEEDS_CLARIFICATION instead of going through submitCapture, and it
        // isn't sent for analysis here.
        val record = MealRecord(
            localId = UUID.randomUUID().toString(),
            capturedAtMillis = capturedAtMillis,
            source = MealSource.PHONE_VOICE,
            status = MealStatus.NEEDS_CLARIFICATION,
            media = MealMedia(audioPath = audioPath),
            labelText = "Голосовая заметка прервана — проверь запись",
        )
        upsert(record)
        viewModelScope.launch {
            analytics.track(
                name = "capture_completed",
                flowId = analyticsFlowId(record),
                sourceBucket = analyticsName(record.source),
                statusBucket = "needs_clarification",
            )
            trackMealSaved(record)
        }
    }

    fun recordPhonePhoto(photoPath: String, capturedAtMillis: Long = System.currentTimeMillis(), source: MealSource = MealSource.PHONE_CAMERA) {
        submitCapture(source, capturedAtMillis, MealMedia(photoPath = photoPath))
    }

    fun updateMealStatus(id: String, status: MealStatus) {
        viewModelScope.launch {
            // The UI state takes the store the repository returns, and every change then queues a
            // diary sync.
            _state.value = _state.value.copy(store = repository.updateStatus(id, status, System.currentTimeMillis()))
            scheduleDiarySync()
        }
    }

    fun retryMealAnalysis(id: String) {
        viewModelScope.launch {
            // An unknown id does nothing.
            val record = _state.value.store.records.firstOrNull { it.id == id } ?: return@launch
            // Retries only when no analysis is running and no result is stored, so repeated taps
            // don't start a second analysis or replace an existing one.
            if (record.status != MealStatus.PROCESSING && record.analysis == null) {
                analyzeRecord(record)
            }
        }
    }

    fun removePhoto(id: String) {
        updateMedia(id) { it.copy(photoPath = null) }
    }

    fun attachAudio(id: String, audioPath: String) {
        updateMedia(id) { it.copy(audioPath = audioPath) }
    }

    fun detachAudio(id: String) {
        // Keeps only the photo; every other media field is cleared.
        updateMedia(id) { it.copy(it.photoPath, null, null, null) }
    }

    private fun updateMedia(id: String, transform: (MealMedia) -> MealMedia) {
        viewModelScope.launch {
            val record = _state.value.store.records.firstOrNull { it.id == id } ?: return@launch
            val nextMedia = transform(record.media)
            // Re-derive the source from the media that is now attached.
            val nextSource = when {
                // Order matters: the photo-plus-audio case must come before the photo-only and
                // audio-only pendant cases, or it would never match. A pendant record keeps its
                // pendant kind because of the "PENDANT" name prefix on the enum. A phone record
                // with only audio becomes PHONE_VOICE, and a phone record with a photo keeps its
                // source.
                nextMedia.photoPath != null && nextMedia.audioPath != null &&
                    record.source.name.startsWith("PENDANT") -> MealSource.PENDANT_PHOTO_AUDIO
                nextMedia.photoPath != null && record.source.name.startsWith("PENDANT") -> MealSource.PENDANT_PHOTO
                nextMedia.audioPath != null && record.source.name.startsWith("PENDANT") -> MealSource.PENDANT_AUDIO
                nextMedia.audioPath != null && nextMedia.photoPath == null -> MealSource.PHONE_VOICE
                else -> record.source
            }
            _state.value = _state.value.copy(
                store = repository.upsertRecord(
                    record.copy(
                        media = nextMedia,
                        source = nextSource,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                )
            )
            scheduleDiarySync()
        }
    }

    private fun upsert(record: MealRecord) {
        viewModelScope.launch {
            _state.value = _state.value.copy(store = repository.upsertRecord(record))
            scheduleDiarySync()
        }
    }
}
