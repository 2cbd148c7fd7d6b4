package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.analytics.AnalyticsValue
import com.example.calorielens.data.HabitRepository
import com.example.calorielens.data.LocalHabitOperation
import com.example.calorielens.data.MealRepository
import com.example.calorielens.data.SitoStore
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.model.MealItem
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.MealTotal
import com.example.calorielens.model.confirmEditedItems
import com.example.calorielens.model.recalculate
import com.example.calorielens.network.HabitProfileResponse
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * One immutable snapshot of the screen. Every change replaces it through copy(), so fields a
 * caller doesn't name keep their previous values.
 */
data class SitoUiState(
    val store: SitoStore = SitoStore(),
    val isAnalyzing: Boolean = false,
    val analysisError: String? = null,
    val isRecording: Boolean = false,
    val diaryMessage: String? = null,
    val diaryWriterTransferRequired: Boolean = false,
    val habitProfile: HabitProfileResponse? = null,
    val isSyncingDiary: Boolean = false,
    val isRestoringDiary: Boolean = false,
    val isSynchronizingHabits: Boolean = false,
    val habitError: String? = null,
    val diaryRestoreSummary: String? = null
)

class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val repository = MealRepository(context)
    internal val habitRepository = HabitRepository(context)
    private val analytics = AnalyticsRepository(context)
    private val diaryWriterTransferConsent = DiaryWriterTransferConsent(context)
    private val _state = MutableStateFlow(SitoUiState())
    /**
     * The store returned by the repository replaces the one in state. A successful save also
     * clears any earlier analysis error. The diary sync is scheduled only after the write.
     */
    private fun upsert(record: MealRecord) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                store = repository.upsert(record),
                analysisError = null
            )
            scheduleDiarySync()
        }
    }

    fun restoreHabitLearning(foodIdentityId: String, attribute: String) {
        viewModelScope.launch {
            // Drop the suppression locally right away; the server catches up on the next sync.
            val profile = _state.value.habitProfile?.let { current ->
                current.copy(
                    suppressed = current.suppressed.filterNot {
                        it.foodIdentityId == foodIdentityId && it.attribute == attribute
                    }
                )
            }
            // The queued operation below is enqueued even when no profile is loaded yet. Only the
            // local cache update is skipped.
            if (profile != null) habitRepository.cacheProfile(profile)
            habitRepository.enqueue(
                LocalHabitOperation(
                    type = "suppression",
                    ingredientId = foodIdentityId,
                    attribute = attribute,
                    supported = false
                )
            )
            _state.value = _state.value.copy(
                habitProfile = profile,
                isSynchronizingHabits = true,
                habitError = null
            )
            // The in-progress flag is already set before this call, so the UI shows syncing before
            // any network work starts.
            synchronizeHabits()
        }
    }

    fun confirmDiaryWriterTransfer() {
        // Consent is stored before the sync is scheduled, so the immediate sync runs with consent
        // already recorded.
        diaryWriterTransferConsent.confirm()
        _state.value = _state.value.copy(diaryMessage = null, diaryWriterTransferRequired = false)
        scheduleDiarySync(delayMillis = 0L)
    }

    fun clearLocalUserData() {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                store = repository.clearUserData()
            )
        }
    }

    fun addRecognizedMeal(
        analysis: MealAnalysis,
        source: MealSource,
        capturedAtMillis: Long = System.currentTimeMillis()
    ) {
        val record = MealRecord(
            id = UUID.randomUUID().toString(),
            capturedAtMillis = capturedAtMillis,
            source = source,
            status = MealStatus.CONFIRMED,
            analysis = recalculate(analysis),
            media = MealMedia(audioTranscript = analysis.transcript)
        )
        upsert(record)
        // Tracking runs in its own coroutine and does not wait for the store write started by
        // upsert.
        viewModelScope.launch { trackMealSaved(record) }
    }

    fun addManualMeal(items: List<MealItem>, capturedAtMillis: Long = System.currentTimeMillis()) {
        // An empty list saves nothing and sends no analytics.
        if (items.isEmpty()) return
        // Totals start at zero and go through recalculate before saving. Manual entries always
        // carry a fixed confidence of 0.98.
        val analysis = MealAnalysis(
            items = items,
            total = MealTotal(0.0, 0.0, 0.0, 0.0),
            confidence = 0.98,
            summary = "Добавлено вручную"
        )
        val record = MealRecord(
            id = UUID.randomUUID().toString(),
            capturedAtMillis = capturedAtMillis,
            source = MealSource.MANUAL,
            status = MealStatus.CONFIRMED,
            analysis = recalculate(analysis)
        )
        upsert(record)
        viewModelScope.launch { trackMealSaved(record) }
    }

    fun updateMealItems(id: String, items: List<MealItem>) {
        // Unknown ids and records without an analysis are ignored silently, with no analytics
        // event.
        val record = _state.value.store.records.firstOrNull { it.id == id } ?: return
        if (record.analysis == null) return
        upsert(confirmEditedItems(record, items, System.currentTimeMillis()))
        viewModelScope.launch {
            analytics.track(
                "meal_corrected",
                analyticsFlowId(record),
                analyticsName(record.source),
                values = mapOf(
                    "correction_stage" to AnalyticsValue.Text(
                        if (record.status == MealStatus.CONFIRMED) "later" else "initial"
                    ),
                    "field_count" to AnalyticsValue.Number(items.size)
                )
            )
        }
    }

    fun deleteMeal(id: String) {
        viewModelScope.launch {
            // The record is read before deletion so the event can still describe it. The lifetime
            // is measured from createdAtMillis, not capturedAtMillis.
            val record = _state.value.store.records.firstOrNull { it.id == id }
            _state.value = _state.value.copy(
                store = repository.deleteRecord(id)
            )
            record?.let {
                analytics.track(
                    "meal_deleted",
                    analyticsFlowId(it),
                    analyticsName(it.source),
                    values = mapOf(
                        "lifetime_bucket" to AnalyticsValue.Text(
                            lifetimeBucket(System.currentTimeMillis() - it.createdAtMillis)
                        )
                    )
                )
            }
            scheduleDiarySync()
        }
    }
}
