package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.calorielens.data.MealRepository
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealStatus
import com.example.calorielens.network.MealApi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel that owns the Sito UI state and the persistence of meal records.
 */
class SitoViewModel(application: Application) : AndroidViewModel(application) {

    private val environment = SitoEnvironmentPolicy.from(BuildConfig.SITO_ENVIRONMENT)

    private val repository = MealRepository(application)

    private val mealApi = MealApi(repository, environment = environment)

    private val _state = MutableStateFlow(SitoUiState())
    val state: StateFlow<SitoUiState> = _state.asStateFlow()

    // Marks the record as processing, then runs the analysis up to three times,
    // queueing the record between attempts and storing the final outcome.
    private suspend fun analyzeRecord(initialRecord: MealRecord) {
        var processingRecord = initialRecord.copy(
            status = MealStatus.PROCESSING,
            updatedAtMillis = System.currentTimeMillis(),
            errorMessage = null,
            queueReason = null
        )
        _state.value = _state.value.copy(
            store = repository.upsertRecord(processingRecord)
        )
        scheduleDiarySync()

        repeat(3) { attemptIndex ->
            val analysisResult = try {
                // The record id stands in when no event id was assigned.
                Result.success(
                    mealApi.analyzeCapture(
                        eventId = processingRecord.eventId ?: processingRecord.id,
                        photoTakenAt = processingRecord.capturedAtMillis,
                        client = analyticsName(processingRecord.source),
                        image = processingRecord.media.photoPath?.let(::File),
                        audio = processingRecord.media.audioPath?.let(::File),
                        audioQuality = processingRecord.media.audioQuality
                    )
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine stops the loop and is
                // never stored as a failed or queued analysis.
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // If the record was deleted while the call ran, nothing is written back.
            val latestRecord =
                _state.value.store.records.firstOrNull { it.id == processingRecord.id }
                    ?: return

            // A changed timestamp or different media means the record was edited or recaptured
            // during the call, so this result is stale and is dropped rather than overwriting the
            // newer record.
            if (
                latestRecord.updatedAtMillis != processingRecord.updatedAtMillis ||
                latestRecord.media != processingRecord.media
            ) {
                return
            }

            analysisResult.onSuccess { analysis ->
                val readyRecord =
                    processingRecord.copy(
                        status =
                            if (analysis.confidence < 0.55) {
                                MealStatus.NEEDS_CLARIFICATION
                            } else {
                                MealStatus.READY
                            },
                        updatedAtMillis = System.currentTimeMillis(),
                        analysis = analysis,
                        media =
                            processingRecord.media.copy(
                                transcript = analysis.transcript
                            ),
                        errorMessage = null,
                        queueReason = null
                    )
                _state.value = _state.value.copy(
                    store = repository.upsertRecord(readyRecord)
                )
                // This runs only once per record, on the attempt that succeeds.
                trackMealSaved(record = readyRecord)
                scheduleDiarySync()
                return
            }
            val analysisError = analysisResult.exceptionOrNull()
            // This count must match repeat(3) so the retry decision knows which attempt is the
            // last.
            if (shouldRetryAnalysis(
                    throwable = analysisError,
                    attemptIndex = attemptIndex,
                    attempts = 3
                )
            ) {
                _state.value = _state.value.copy(
                    store = repository.upsertRecord(
                        processingRecord.copy(
                            status = MealStatus.QUEUED,
                            updatedAtMillis = System.currentTimeMillis(),
                            errorMessage = honestAnalysisError(
                                throwable = analysisError,
                                retryScheduled = true
                            ),
                            queueReason =
                                MealQueueReason.WAITING_FOR_ANALYSIS
                        )
                    )
                )
                scheduleDiarySync()

                // There must be a delay entry for every attempt index that shouldRetryAnalysis can
                // approve, at most index 2.
                val backoffMs = ANALYSIS_RETRY_DELAYS_MS[attemptIndex]
                delay(backoffMs)

                val latestAfterWait =
                    _state.value.store.records.firstOrNull {
                        it.id == processingRecord.id
                    } ?: return

                // The timestamp can't be compared here because the queued upsert above changed it,
                // so only replaced media or an analysis that already arrived ends the retry.
                if (
                    latestAfterWait.media != processingRecord.media ||
                    latestAfterWait.analysis != null
                ) {
                    return
                }

                // The record is rebuilt from the latest stored copy so that edits made during the
                // wait, other than media, are kept.
                processingRecord = latestAfterWait.copy(
                    status = MealStatus.PROCESSING,
                    updatedAtMillis = System.currentTimeMillis(),
                    errorMessage = null,
                    queueReason = null
                )
                _state.value = _state.value.copy(
                    store = repository.upsertRecord(processingRecord)
                )
                scheduleDiarySync()
                // This moves on to the next attempt with the refreshed processing record.
                return@repeat
            } else {
                val failedRecord =
                    processingRecord.copy(
                        status = MealStatus.FAILED,
                        updatedAtMillis = System.currentTimeMillis(),
                        errorMessage = honestAnalysisError(
                            throwable = analysisError,
                            retryScheduled = false
                        ),
                        queueReason = null
                    )
                _state.value = _state.value.copy(
                    store = repository.upsertRecord(failedRecord)
                )
                scheduleDiarySync()
                return
            }
        }
    }

}
