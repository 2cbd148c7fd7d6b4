package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.analytics.AnalyticsValue
import com.example.calorielens.data.HabitRepository
import com.example.calorielens.data.MealRepository
import com.example.calorielens.data.SitoStore
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.HabitProfileResponse
import com.example.calorielens.network.MealApi
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

data class SitoUiState(
    val store: SitoStore = SitoStore(),
    val isLoading: Boolean = true,
    val loadError: String? = null,
    val isSaving: Boolean = false,
    val diarySyncError: String? = null,
    val isDiarySyncing: Boolean = false,
    val habitProfile: HabitProfileResponse? = null,
    val isHabitSaving: Boolean = false,
    val isHabitLearningSaving: Boolean = false,
    val hasPendingHabitOperations: Boolean = false,
    val habitSyncMessage: String? = null,
    val habitNotice: String? = null
)

class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        const val GOAL_PROFILE_SYNC_RETRY_MS = 30_000L
        const val PENDANT_ANALYSIS_DELAY_MS = 23_000L
        const val ANALYSIS_ATTEMPTS = 3
        const val DIARY_SYNC_BATCH_SIZE = 100
        const val DIARY_SYNC_DEBOUNCE_MS = 750L
        const val DIARY_SYNC_RETRY_MS = 30_000L
        const val HABIT_SYNC_RETRY_MS = 30_000L
        val ANALYSIS_RETRY_DELAYS_MS = longArrayOf(1_500L, 5_000L)
    }

    private val repository = MealRepository(application.applicationContext)
    private val habitRepository = HabitRepository(application.applicationContext)
    private val mealApi = MealApi(application.applicationContext)
    private val accountApi = AccountApi()
    private val accountSessionManager = AccountSessionManager(application.applicationContext)
    private val analytics = AnalyticsRepository(application.applicationContext)
    private val appUpgradeStateStore = AppUpgradeStateStore(application.applicationContext)
    private val restoredMediaDirectory = File(application.filesDir, "sito/media")
    private val _state = MutableStateFlow(SitoUiState())
    /**
     * LinkedHashMap keeps the pending analysis jobs in insertion order, keyed by string.
     */
    private val pendingPendantAnalysis: MutableMap<String, Job> = LinkedHashMap()
    private val diarySyncMutex = Mutex()
    private val habitSyncMutex = Mutex()
    private val goalProfileSyncMutex = Mutex()
    private val diaryWriterTransferConsent = DiaryWriterTransferConsent()
    val state = _state.asStateFlow()
    private var diaryUserId: String? = null
    private var diaryAccessToken: String? = null
    private var diaryClientDeviceId: String? = null
    private var diarySessionRestored = false
    private var diarySyncJob: Job? = null
    private var habitSyncJob: Job? = null
    private var goalProfileSyncJob: Job? = null

    init {
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            // The current store stays visible while it reloads.
            _state.value = _state.value.copy(isLoading = true)
            runCatching { repository.load() }
                .onSuccess { store ->
                    _state.value = SitoUiState(isLoading = false, store = store)
                    retryQueuedCaptures(store)
                }
                .onFailure {
                    // On failure the previously shown store stays in place. Only the flags and the
                    // error message change.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        loadError = "Локальный дневник не удалось прочитать. Данные не перезаписаны."
                    )
                }
        }
    }

    fun bindAccount(
        userId: String,
        accessToken: String,
        clientDeviceId: String,
        restoredSession: Boolean
    ) {
        diaryUserId = userId
        diaryAccessToken = accessToken
        diaryClientDeviceId = clientDeviceId
        diarySessionRestored = restoredSession
        // Analytics is bound before the session event is tracked, so the event is sent under this
        // user and token.
        analytics.bind(userId, accessToken)
        viewModelScope.launch {
            analytics.track(
                name = "app_session_started",
                properties = mapOf("app_version" to AnalyticsValue.Text("0.8.7"))
            )
            val result = runCatching {
                // Any failure while loading, merging or binding habits skips all three
                // synchronizations and reports only diarySyncError.
                repository.load()
                val merged = repository.bindUser(userId)
                val habitState = habitRepository.bindUser(userId)
                // Habit state is published before the merged store, within the same successful
                // attempt.
                _state.value = _state.value.copy(
                    habitProfile = habitState.profile,
                    hasPendingHabitOperations = habitState.operations.isNotEmpty()
                )
                merged
            }
            result
                .onSuccess { merged ->
                    _state.value = _state.value.copy(store = merged)
                    // The synchronizations start only after the merged store is in the state.
                    synchronizeDiary()
                    synchronizeGoalProfile()
                    synchronizeHabits()
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        diarySyncError = "Не удалось подготовить синхронизацию дневника"
                    )
                }
        }
    }

    /**
     * Credentials and running sync jobs are cleared, but the diary store in the state is kept.
     */
    fun unbindAccount() {
        analytics.unbind()
        diaryUserId = null
        diaryAccessToken = null
        diaryClientDeviceId = null
        diarySessionRestored = false
        diaryWriterTransferConsent.reset()
        diarySyncJob?.cancel()
        habitSyncJob?.cancel()
        goalProfileSyncJob?.cancel()
        _state.value = _state.value.copy(
            habitProfile = null,
            isHabitSaving = false,
            isHabitLearningSaving = false,
            hasPendingHabitOperations = false,
            habitSyncMessage = null,
            habitNotice = null
        )
    }

    fun retryDiarySync() {
        // A zero delay schedules the sync without the usual debounce wait.
        scheduleDiarySync(delayMillis = 0L)
    }

    fun refreshHabits() {
        viewModelScope.launch { synchronizeHabits() }
    }

    fun setHabitLearning(enabled: Boolean) {
        val currentProfile = _state.value.habitProfile
        // This is null when no profile has been loaded, so the state is left untouched but the
        // request still goes out.
        val optimisticProfile = currentProfile?.copy(learningEnabled = enabled)
        if (currentProfile != null) {
            _state.value = _state.value.copy(
                habitProfile = optimisticProfile,
                hasPendingHabitOperations = true,
                habitSyncMessage = null
            )
        }
        viewModelScope.launch {
            // The account id is read when the coroutine runs, not when the call is made. With no
            // bound account nothing is sent.
            val accountId = diaryUserId ?: return@launch
            runCatching {
                val profile = habitRepository.setLearning(accountId, enabled)
                _state.value = _state.value.copy(
                    habitProfile = profile,
                    hasPendingHabitOperations = habitRepository.hasPendingOperations(accountId),
                    habitSyncMessage = null
                )
            }.onFailure { error ->
                val errorCode = (error as? ApiException)?.errorCode
                // Rolls back from the optimistic copy, so if no profile was loaded before the
                // call, habitProfile becomes null. A version conflict gets its own message; any
                // other error gets the generic one.
                _state.value = _state.value.copy(
                    habitProfile = optimisticProfile?.copy(learningEnabled = !enabled),
                    habitSyncMessage = when (errorCode) {
                        "profile_version_conflict" -> "Настройки изменились. Состояние объединено."
                        else -> "Настройку не удалось сохранить"
                    }
                )
            }
        }
    }

}
