package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.analytics.AnalyticsValue
import com.example.calorielens.data.MealRepository
import com.example.calorielens.data.SitoStore
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MealRepository(application)
    private val analytics = AnalyticsRepository(application)
    private val _state = MutableStateFlow(SitoUiState())
    private val pendingPendantAnalysis = mutableMapOf<String, Job>()
    val state: StateFlow<SitoUiState> = _state

    private fun submitCapture(source: MealSource, capturedAtMillis: Long, media: MealMedia) {
        val record = MealRecord(
            id = UUID.randomUUID().toString(),
            capturedAtMillis = capturedAtMillis,
            source = source,
            status = MealStatus.PROCESSING,
            media = media
        )
        viewModelScope.launch {
            val flowId = analyticsFlowId(record)
            analytics.track(
                "capture_started",
                flowId,
                analyticsName(source),
                properties = mapOf(
                    "app_version" to AnalyticsValue.Text("0.8.7")
                )
            )
            // The PROCESSING record is stored and shown before analysis starts.
            _state.value = _state.value.copy(store = repository.upsertRecord(record))
            scheduleDiarySync()
            analyzeRecord(record)
        }
    }

    private fun schedulePendantPhotoAnalysis(eventId: String) {
        // At most one delayed analysis per event: a new capture for the same event cancels the
        // earlier job and restarts the full wait.
        pendingPendantAnalysis.remove(eventId)?.cancel()
        pendingPendantAnalysis[eventId] = viewModelScope.launch {
            delay(PENDANT_PHOTO_ANALYSIS_DELAY_MS)
            analyzeExistingPendantCapture(eventId)
        }
    }

    private fun retryQueuedCaptures(store: SitoStore) {
        val now = System.currentTimeMillis()
        store.records
            .filter { it.status == MealStatus.QUEUED || it.status == MealStatus.PROCESSING }
            .forEach { record ->
                val hasPhotoForAnalysis = record.media.photoPath?.let { File(it).exists() } == true
                val hasUsableAudio = record.media.audioPath?.let { File(it).exists() } == true
                // With neither the photo nor the audio file on disk, there is nothing to analyse.
                if (!hasPhotoForAnalysis && !hasUsableAudio) return@forEach
                // Captures still waiting for a voice note get the rest of the pendant delay before analysis.
                if ((record.queueReason == MealQueueReason.WAITING_FOR_VOICE || record.source == MealSource.PENDANT_PHOTO) &&
                    !hasUsableAudio
                ) {
                    // Remaining wait is measured from the record's last update. Updated 5,000 ms
                    // ago gives 18,000 ms; older than 23,000 ms clamps to 0 and runs at once.
                    val delayMs = (
                        record.updatedAtMillis +
                            PENDANT_PHOTO_ANALYSIS_DELAY_MS -
                            now
                        ).coerceAtLeast(0L)
                    // Keyed by eventId, falling back to the record id, so records without an event
                    // still get a single cancellable job.
                    pendingPendantAnalysis.remove(record.eventId ?: record.id)?.cancel()
                    pendingPendantAnalysis[record.eventId ?: record.id] = viewModelScope.launch {
                        delay(delayMs)
                        analyzeRecord(record)
                    }
                } else {
                    viewModelScope.launch { analyzeRecord(record) }
                }
            }
    }

    private suspend fun analyzeExistingPendantCapture(eventId: String) {
        // The job drops its own map entry once the delay has elapsed.
        pendingPendantAnalysis.remove(eventId)
        // Nothing runs if the record was removed meanwhile.
        val record = _state.value.store.records.firstOrNull { it.eventId == eventId } ?: return
        // A record already analysed or confirmed during the wait is not analysed again.
        if (record.status == MealStatus.READY || record.status == MealStatus.CONFIRMED) return
        analyzeRecord(record)
    }
}

private const val PENDANT_PHOTO_ANALYSIS_DELAY_MS = 23_000L
