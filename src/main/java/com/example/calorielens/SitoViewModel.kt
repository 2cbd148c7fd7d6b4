/*
 * Keeps the screen state for the meal diary in one StateFlow and writes every meal change through
 * the local repository before publishing the store the repository returns. Captures from the phone
 * or the pendant are stored first and then sent for analysis, with retries, delayed starts for
 * pendant photos still waiting for voice, and checks that drop results for records changed in the
 * meantime. Once bindAccount has set the user, token and device id, three separate syncs run with
 * the account server: the diary operation queue, the goal profile and the habit preferences. Each
 * sync is serialized by its own mutex and, on failure, schedules its own delayed retry job.
 * unbindAccount clears the credentials, and the diary and goal-profile paths then return early or
 * schedule nothing.
 */
package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.analytics.AnalyticsValue
import com.example.calorielens.data.DiaryWriterState
import com.example.calorielens.data.HabitRepository
import com.example.calorielens.data.LocalHabitOperation
import com.example.calorielens.data.MealRepository
import com.example.calorielens.data.SitoStore
import com.example.calorielens.data.mergeDiarySyncResult
import com.example.calorielens.data.shouldUploadGoalProfile
import com.example.calorielens.model.AudioCaptureQuality
import com.example.calorielens.model.FoodProfile
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.model.MealItem
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.MealTotal
import com.example.calorielens.model.SitoGoalProfile
import com.example.calorielens.model.confirmEditedItems
import com.example.calorielens.model.recalculate
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import com.example.calorielens.network.HabitProfileResponse
import com.example.calorielens.network.MealApi
import java.io.File
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.example.calorielens.network.HabitPreferenceResponse
import com.example.calorielens.network.MealApiException
import kotlin.math.max

/**
 * ViewModel that owns the Sito UI state and the persistence of meal records.
 */
class SitoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Timing and size limits for the syncs and for analysis; DIARY_SYNC_DEBOUNCE_MS is the default
     * delay of scheduleDiarySync, and ANALYSIS_ATTEMPTS is used both by the repeat loop in
     * analyzeRecord and by shouldRetryAnalysis.
     */
    private companion object {
        const val GOAL_PROFILE_SYNC_RETRY_MS = 30_000L
        const val ANALYSIS_ATTEMPTS = 3
        const val DIARY_SYNC_BATCH_SIZE = 100
        const val DIARY_SYNC_DEBOUNCE_MS = 750L
        const val DIARY_SYNC_RETRY_MS = 30_000L
        const val HABIT_SYNC_RETRY_MS = 30_000L
        /**
         * Indexed by the zero-based attempt that just failed: after attempt 0 the wait is 1.5 s,
         * after attempt 1 it is 5 s. Attempt 2 never waits, because shouldRetryAnalysis(error, 2,
         * 3) is false since 2 < 2 fails.
         */
        val ANALYSIS_RETRY_DELAYS_MS = longArrayOf(1_500L, 5_000L)
    }

    /**
     * Every collaborator is built from the application context rather than an activity, matching
     * the lifetime of an AndroidViewModel.
     */
    private val repository = MealRepository(application.applicationContext)
    internal val habitRepository = HabitRepository(application.applicationContext)
    private val mealApi = MealApi(application.applicationContext)
    private val accountApi = AccountApi()
    private val accountSessionManager = AccountSessionManager(application.applicationContext)
    private val analytics = AnalyticsRepository(application.applicationContext)
    private val appUpgradeStateStore = AppUpgradeStateStore(application.applicationContext)
    /**
     * versionName can be null, in which case an empty string is reported as app_version in the
     * session and capture analytics events.
     */
    private val appVersionName = application.packageManager
        .getPackageInfo(application.packageName, 0).versionName.orEmpty()
    /**
     * Destination folder for photo and audio files downloaded by restoreDiaryMedia during the
     * first diary restore.
     */
    private val restoredMediaDirectory = File(application.filesDir, "sito/media")
    private val _state = MutableStateFlow(SitoUiState())
    /**
     * Delayed pendant analysis jobs keyed by event id, or by record id in retryQueuedCaptures when
     * a record has no event id. Every scheduler cancels the job already stored under a key before
     * storing a new one, so each key holds at most one pending analysis.
     */
    private val pendingPendantAnalysis: MutableMap<String, Job> = LinkedHashMap()
    /**
     * One mutex per sync kind. A second call to the same sync waits for the running one, so two
     * runs never read and write the same queue at once.
     */
    private val diarySyncMutex = Mutex()
    private val habitSyncMutex = Mutex()
    private val goalProfileSyncMutex = Mutex()
    /**
     * Remembers whether the user agreed to take over the diary writer role. claimDiaryWriter reads
     * it, confirmDiaryWriterTransfer sets it and unbindAccount resets it.
     */
    private val diaryWriterTransferConsent = DiaryWriterTransferConsent()
    val state = _state.asStateFlow()
    /**
     * Set together in bindAccount and cleared together in unbindAccount. A null diaryAccessToken
     * makes scheduleDiarySync a no-op, and synchronizeDiary replaces the token with a fresh one on
     * every run.
     */
    private var diaryUserId: String? = null
    private var diaryAccessToken: String? = null
    private var diaryClientDeviceId: String? = null
    private var diarySessionRestored = false
    /**
     * diarySyncJob is cancelled and replaced on every schedule, which debounces bursts of edits.
     * The habit and goal-profile jobs are only created when none is active.
     */
    private var diarySyncJob: Job? = null
    private var habitSyncJob: Job? = null
    private var goalProfileSyncJob: Job? = null

    private val environment = SitoEnvironmentPolicy.from(BuildConfig.SITO_ENVIRONMENT)

    init {
        reload()
    }

    /**
     * Reads the store off the current state. On failure the previous store stays in state
     * untouched, and only isLoading and an error message change.
     */
    fun reload() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            runCatching { repository.load() }
                .onSuccess { store ->
                    _state.value = _state.value.copy(isLoading = false, store = store)
                    // Runs after the loaded store is published, because analyzeRecord and
                    // analyzeExistingPendantCapture look records up in _state.
                    retryQueuedCaptures(store)
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = "Локальный дневник не удалось прочитать. Данные не перезаписаны."
                    )
                }
        }
    }

    /**
     * The credential fields are assigned synchronously, before the coroutine starts, so a diary
     * schedule triggered meanwhile already sees the token. Inside the coroutine the meal store and
     * the habit state are bound to the user first. Only on success do the three syncs run, one
     * after another, because each is a suspending call in the same coroutine.
     */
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
        analytics.bind(userId, accessToken)
        viewModelScope.launch {
            analytics.track(
                name = "app_session_started",
                properties = mapOf("app_version" to AnalyticsValue.Text(appVersionName))
            )
            runCatching {
                repository.load()
                // The store returned by bindUser is the one published. The result of the load on
                // the previous line is not used.
                val merged = repository.bindUser(userId)
                val habitState = habitRepository.bindUser(userId)
                _state.value = _state.value.copy(
                    habitProfile = habitState.profile,
                    habitsPendingSync = habitState.operations.isNotEmpty()
                )
                merged
            }
                .onSuccess { merged ->
                    _state.value = _state.value.copy(store = merged)
                    // The goal-profile sync starts only after the diary sync has returned, and the
                    // habit sync only after the goal-profile sync.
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
     * The credentials are cleared before the jobs are cancelled. A retry that still wakes up
     * therefore finds a null token or user and returns. The meal store in state is left as is;
     * only the habit fields are reset.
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
            isHabitsLoading = false,
            habitsPendingSync = false,
            habitsError = null
        )
    }

    /**
     * Skips the debounce delay so a manual retry starts the diary sync as soon as the job runs.
     */
    fun retryDiarySync() {
        scheduleDiarySync(delayMillis = 0L)
    }

    fun refreshHabits() {
        viewModelScope.launch { synchronizeHabits() }
    }

    /**
     * The optimistic switch is shown only when a profile is already loaded. The repository call
     * then produces the profile that replaces it. Without a bound account the coroutine stops
     * after the optimistic update, without calling the repository.
     */
    fun setHabitLearning(enabled: Boolean) {
        val currentProfile = _state.value.habitProfile
        val optimisticProfile = currentProfile?.copy(learningEnabled = enabled)
        if (currentProfile != null) {
            _state.value = _state.value.copy(
                habitProfile = optimisticProfile,
                habitsPendingSync = true,
                habitsError = null
            )
        }
        viewModelScope.launch {
            val accountId = diaryUserId ?: return@launch
            runCatching {
                val profile = habitRepository.setLearning(accountId, enabled)
                _state.value = _state.value.copy(
                    habitProfile = profile,
                    habitsPendingSync = habitRepository.hasPendingOperations(accountId),
                    habitsError = null
                )
                // The queued switch goes out with the next habit sync, started right away.
                applyHabitLearning(profile, this@SitoViewModel, enabled)
            }.onFailure { error ->
                val errorCode = (error as? AccountApiException)?.errorCode
                // Rolls back to the profile shown before the call, so if no profile was loaded
                // before the call, habitProfile becomes null. A version conflict gets its own
                // message; any other error gets the generic one.
                _state.value = _state.value.copy(
                    habitProfile = currentProfile,
                    habitsError = when (errorCode) {
                        "profile_version_conflict" -> "Настройки изменились. Состояние объединено."
                        else -> "Настройку не удалось сохранить"
                    }
                )
            }
        }
    }

    /** Deletes or suppresses a preference and queues the operation. */
    fun deleteHabitPreference(
        id: String,
        foodIdentityId: String,
        attribute: String,
        learned: Boolean,
    ) {
        // Works on a snapshot of the profile taken when the coroutine starts. If there is no
        // profile, nothing is cached and habitProfile stays null, but the operation is still
        // queued.
        viewModelScope.launch {
            val current = _state.value.habitProfile
            // Searched only among learned preferences, because only the learned branch uses it, to
            // copy product and allowedValues into the suppression entry. For example, a learned
            // entry for food f1 and attribute size becomes a suppressed entry with id
            // suppressed:f1:size.
            val targetLearned = current?.learned?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            }
            // Learned preferences are suppressed, explicit ones removed.
            val optimistic = when {
                learned -> current?.withSuppression(targetLearned, foodIdentityId, attribute)
                else -> current?.withoutHabit(foodIdentityId, attribute)
            }
            if (optimistic != null) habitRepository.cacheProfile(optimistic)
            // Queued even when no profile is loaded. Learned preferences go out with no local id
            // and enabled true; explicit ones carry their id and enabled false.
            habitRepository.enqueue(
                LocalHabitOperation(
                    kind = HabitRepository.KIND_SUPPRESSION,
                    foodIdentityId = foodIdentityId,
                    attribute = attribute,
                    overrideId = if (learned) null else id,
                    enabled = learned,
                ),
            )
            // Publishes the optimistic profile even when it is null, so the screen shows exactly
            // what was cached.
            _state.value = _state.value.copy(
                habitProfile = optimistic,
                habitsPendingSync = true,
                habitsError = null,
            )
            // Runs last, after the operation is queued and habitsPendingSync is set, so this change
            // is already in the queue.
            synchronizeHabits()
        }
    }

    /** Saves the preference optimistically at once and queues the sync. */
    fun saveHabitPreference(
        foodIdentityId: String,
        attribute: String,
        value: String,
    ) {
        // Looks for an existing entry for the pair, explicit first and then learned, so an edited
        // value keeps that entry's id, product and allowedValues. Without any match, the new
        // explicit entry gets the id pending:<food>:<attribute> and the food id as its product.
        viewModelScope.launch {
            val current = _state.value.habitProfile
            val target = current?.explicit?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            } ?: current?.learned?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            }
            val optimistic = current?.withOverride(
                source = target,
                foodIdentityId = foodIdentityId,
                attribute = attribute,
                value = value,
            )
            if (optimistic != null) habitRepository.cacheProfile(optimistic)
            // At sync time an override operation first turns the suppression for the pair off and
            // then saves the value (see applyHabitOperation).
            habitRepository.enqueue(
                LocalHabitOperation(
                    kind = HabitRepository.KIND_OVERRIDE,
                    foodIdentityId = foodIdentityId,
                    attribute = attribute,
                    value = value,
                ),
            )
            _state.value = _state.value.copy(
                habitProfile = optimistic,
                habitsPendingSync = true,
                habitsError = null,
            )
            synchronizeHabits()
        }
    }

    /** Turns the preference off and queues the sync. */
    fun suppressHabitPreference(
        id: String,
        foodIdentityId: String,
        attribute: String,
        learned: Boolean,
    ) {
        // The target may be explicit or learned, and withSuppression removes the pair from all
        // three lists before adding the suppressed entry. For an explicit preference the queued
        // overrideId makes the sync delete the server override before suppressing; an override
        // that is already gone (404) is ignored.
        viewModelScope.launch {
            val current = _state.value.habitProfile
            val target = current?.explicit?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            } ?: current?.learned?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            }
            val optimistic = current?.withSuppression(target, foodIdentityId, attribute)
            if (optimistic != null) habitRepository.cacheProfile(optimistic)
            // enabled is true for both kinds here, unlike deletion; only overrideId
            // depends on learned.
            habitRepository.enqueue(
                LocalHabitOperation(
                    kind = HabitRepository.KIND_SUPPRESSION,
                    foodIdentityId = foodIdentityId,
                    attribute = attribute,
                    overrideId = if (learned) null else id,
                    enabled = true,
                ),
            )
            _state.value = _state.value.copy(
                habitProfile = optimistic,
                habitsPendingSync = true,
                habitsError = null,
            )
            synchronizeHabits()
        }
    }

    /**
     * Unlike the other habit edits, this sets isHabitsLoading instead of habitsPendingSync. The
     * queued enabled = false reaches setHabitSuppression as false, because applyHabitOperation
     * passes enabled != false.
     */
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
            if (profile != null) habitRepository.cacheProfile(profile)
            habitRepository.enqueue(
                LocalHabitOperation(
                    kind = HabitRepository.KIND_SUPPRESSION,
                    foodIdentityId = foodIdentityId,
                    attribute = attribute,
                    enabled = false
                )
            )
            _state.value = _state.value.copy(
                habitProfile = profile,
                isHabitsLoading = true,
                habitsError = null
            )
            synchronizeHabits()
        }
    }

    /**
     * Confirms consent before scheduling, so the claim in the next diary sync runs with the user's
     * approval. It also hides the transfer prompt and the previous error.
     */
    fun confirmDiaryWriterTransfer() {
        diaryWriterTransferConsent.confirm()
        _state.value = _state.value.copy(diarySyncError = null, diaryTransferRequired = false)
        scheduleDiarySync(delayMillis = 0L)
    }

    /**
     * Publishes the store returned by clearUserData. No diary sync is scheduled here.
     */
    fun clearLocalUserData() {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                store = repository.clearUserData()
            )
        }
    }

    /**
     * Recognized meals skip analysis and are stored directly as CONFIRMED, with the analysis
     * recalculated and its transcript copied into the media. The write and the analytics event run
     * in separate coroutines; trackMealSaved only reads the local record.
     */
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
            analysis = analysis.recalculate(),
            media = MealMedia(transcript = analysis.transcript)
        )
        upsert(record)
        viewModelScope.launch { trackMealSaved(record) }
    }

    /**
     * An empty item list adds nothing. The zero total is not used as is, because the analysis
     * passes through recalculate before it is stored.
     */
    fun addManualMeal(items: List<MealItem>, capturedAtMillis: Long = System.currentTimeMillis()) {
        if (items.isEmpty()) return
        val analysis = MealAnalysis(
            items = items,
            total = MealTotal(0.0, 0.0, 0.0, 0.0),
            confidence = 0.98,
            notes = "Добавлено вручную"
        )
        val record = MealRecord(
            id = UUID.randomUUID().toString(),
            capturedAtMillis = capturedAtMillis,
            source = MealSource.MANUAL,
            status = MealStatus.CONFIRMED,
            analysis = analysis.recalculate()
        )
        upsert(record)
        viewModelScope.launch { trackMealSaved(record) }
    }

    /**
     * Unknown ids and records without an analysis are ignored. correction_stage is taken from the
     * status before the edit: a record that was already CONFIRMED reports later, anything else
     * initial. field_count is the size of the new item list, so 3 items gives 3.
     */
    fun updateMealItems(id: String, items: List<MealItem>) {
        val record = _state.value.store.records.firstOrNull { it.id == id } ?: return
        if (record.analysis == null) return
        upsert(record.confirmEditedItems(items, System.currentTimeMillis()))
        viewModelScope.launch {
            analytics.track(
                "meal_corrected",
                record.analyticsFlowId(),
                record.source.analyticsName(),
                properties = mapOf(
                    "correction_stage" to AnalyticsValue.Text(
                        if (record.status == MealStatus.CONFIRMED) "later" else "initial"
                    ),
                    "field_count" to AnalyticsValue.Number(items.size.toLong())
                )
            )
        }
    }

    /**
     * The record is read before deletion so the analytics event still has its source and times.
     * Lifetime is measured from createdAtMillis; a meal deleted two hours after creation gives
     * 7_200_000 ms, which is the 1h_24h bucket.
     */
    fun deleteMeal(id: String) {
        viewModelScope.launch {
            val record = _state.value.store.records.firstOrNull { it.id == id }
            _state.value = _state.value.copy(
                store = repository.deleteRecord(id)
            )
            record?.let {
                analytics.track(
                    "meal_deleted",
                    it.analyticsFlowId(),
                    it.source.analyticsName(),
                    properties = mapOf(
                        "lifetime_bucket" to AnalyticsValue.Text(
                            lifetimeBucket(System.currentTimeMillis() - it.createdAtMillis)
                        )
                    )
                )
            }
            scheduleDiarySync()
        }
    }

    /**
     * The repository result replaces the store taken from the state snapshot read just before the
     * call.
     */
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

    /**
     * The goal profile is written locally first and then offered to the server. If the server call
     * fails, synchronizeGoalProfile schedules its own retry.
     */
    fun saveGoalProfile(goalProfile: SitoGoalProfile) {
        viewModelScope.launch {
            val current = _state.value
            _state.value = current.copy(
                store = repository.saveGoalProfile(goalProfile)
            )
            synchronizeGoalProfile()
        }
    }

    /**
     * Merges pendant media into the record for the event. A null argument keeps the earlier path,
     * and audioQuality changes only when a new audio path arrives. Example: a photo arrives first,
     * so a new QUEUED PENDANT_PHOTO record waits for voice and analysis is delayed by 23 s. Audio
     * for the same event then arrives, so the source becomes PENDANT_PHOTO_AUDIO, the reason
     * becomes WAITING_FOR_ANALYSIS, the delayed job is cancelled and analysis starts at once.
     */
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
        // For a new record this is always true, because the old media is null and nextMedia is
        // not.
        val changed = existingRecord?.media != nextMedia
        val nextStatus = pendantStatusAfterMedia(existingRecord?.status, changed)
        // A CONFIRMED record, or a READY one whose media did not change, keeps its status and gets
        // no queue reason.
        val preserveTerminalStatus = nextStatus == MealStatus.CONFIRMED ||
            nextStatus == MealStatus.READY
        val nextSource = when {
            nextMedia.photoPath != null && nextMedia.audioPath != null -> {
                MealSource.PENDANT_PHOTO_AUDIO
            }
            nextMedia.photoPath != null -> MealSource.PENDANT_PHOTO
            else -> MealSource.PENDANT_AUDIO
        }
        // For a new record, a capture time of zero or less is replaced by the current time.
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
            errorMessage = null,
            queueReason = when {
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
        // transfer_completed is reported only when the media actually changed. Its size bucket is
        // computed from the files on disk (see bytesBucket).
        if (changed) {
            analytics.track(
                name = "transfer_completed",
                flowId = nextRecord.analyticsFlowId(),
                source = nextRecord.source.analyticsName(),
                result = "success",
                properties = mapOf("bytes_bucket" to AnalyticsValue.Text(nextMedia.bytesBucket()))
            )
        }
        // capture_completed is sent once per event, on the first media for it. Audio quality
        // details are attached only when a quality value was passed in.
        if (existingRecord == null) {
            analytics.track(
                name = "capture_completed",
                flowId = nextRecord.analyticsFlowId(),
                source = nextRecord.source.analyticsName(),
                result = "success",
                properties = buildMap {
                    if (audioQuality != null) {
                        put("audio_degraded", AnalyticsValue.Flag(audioQuality.degraded))
                        put("dropped_blocks", AnalyticsValue.Number(audioQuality.droppedBlocks))
                    }
                }
            )
        }
        // Scheduled even when nothing changed, since updatedAtMillis was still rewritten.
        scheduleDiarySync()
        // Photo-only records go through the photo analysis schedule; the rest start analysis right away.
        if (nextRecord.status != MealStatus.READY && nextRecord.status != MealStatus.CONFIRMED) {
            if (nextMedia.photoPath != null && nextMedia.audioPath == null) {
                schedulePendantPhotoAnalysis(nextEventId)
            } else {
                // Cancels any delayed photo analysis for the event so it does not run a second
                // analysis after this one.
                pendingPendantAnalysis.remove(nextEventId)?.cancel()
                viewModelScope.launch {
                    runPendantAnalysis(nextEventId)
                }
            }
        }
    }

    fun recordPhoneVoice(audioPath: String, capturedAtMillis: Long = System.currentTimeMillis()) {
        submitCapture(MealSource.PHONE_VOICE, capturedAtMillis, MealMedia(audioPath = audioPath))
    }

    /**
     * Stored as NEEDS_CLARIFICATION without an analysis and not sent to the analyzer. Because its
     * analysis is null and it is not PROCESSING, retryMealAnalysis can still start one later.
     */
    fun recordInterruptedPhoneVoice(audioPath: String, capturedAtMillis: Long = System.currentTimeMillis()) {
        val record = MealRecord(
            id = UUID.randomUUID().toString(),
            capturedAtMillis = capturedAtMillis,
            source = MealSource.PHONE_VOICE,
            status = MealStatus.NEEDS_CLARIFICATION,
            media = MealMedia(audioPath = audioPath),
            errorMessage = "Голосовая заметка прервана — проверь запись",
        )
        upsert(record)
        viewModelScope.launch {
            analytics.track(
                name = "capture_completed",
                flowId = record.analyticsFlowId(),
                source = record.source.analyticsName(),
                result = "needs_clarification",
            )
            trackMealSaved(record)
        }
    }

    fun recordPhonePhoto(photoPath: String, capturedAtMillis: Long = System.currentTimeMillis(), source: MealSource = MealSource.PHONE_CAMERA) {
        submitCapture(source, capturedAtMillis, MealMedia(photoPath = photoPath))
    }

    fun updateMealStatus(id: String, status: MealStatus) {
        viewModelScope.launch {
            _state.value = _state.value.copy(store = repository.updateStatus(id, status, System.currentTimeMillis()))
            scheduleDiarySync()
        }
    }

    /**
     * Does nothing for a record that is already being analyzed or already has an analysis.
     */
    fun retryMealAnalysis(id: String) {
        viewModelScope.launch {
            val record = _state.value.store.records.firstOrNull { it.id == id } ?: return@launch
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

    /**
     * A change of media rewrites updatedAtMillis. This makes an analyzeRecord call already running
     * for the record discard its result at the check after the request. The status is left
     * unchanged.
     */
    private fun updateMedia(id: String, transform: (MealMedia) -> MealMedia) {
        viewModelScope.launch {
            val record = _state.value.store.records.firstOrNull { it.id == id } ?: return@launch
            val nextMedia = transform(record.media)
            // Re-derive the source from the media that is now attached.
            val nextSource = when {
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

    /**
     * The store returned by the repository replaces the one in state. The diary sync is scheduled
     * only after the write.
     */
    private fun upsert(record: MealRecord) {
        viewModelScope.launch {
            _state.value = _state.value.copy(store = repository.upsertRecord(record))
            scheduleDiarySync()
        }
    }

    /**
     * Analytics is sent first, then the PROCESSING record is stored. analyzeRecord runs in the
     * same coroutine and so starts only after the record is in state.
     */
    private fun submitCapture(source: MealSource, capturedAtMillis: Long, media: MealMedia) {
        val record = MealRecord(
            id = UUID.randomUUID().toString(),
            capturedAtMillis = capturedAtMillis,
            source = source,
            status = MealStatus.PROCESSING,
            media = media
        )
        viewModelScope.launch {
            analytics.track(
                "capture_started",
                record.analyticsFlowId(),
                source.analyticsName(),
                properties = mapOf(
                    "app_version" to AnalyticsValue.Text(appVersionName)
                )
            )
            _state.value = _state.value.copy(store = repository.upsertRecord(record))
            scheduleDiarySync()
            analyzeRecord(record)
        }
    }

    /**
     * Replaces any earlier delayed job for the event, so a second photo restarts the 23 s wait.
     */
    private fun schedulePendantPhotoAnalysis(eventId: String) {
        pendingPendantAnalysis.remove(eventId)?.cancel()
        pendingPendantAnalysis[eventId] = viewModelScope.launch {
            delay(PENDANT_PHOTO_ANALYSIS_DELAY_MS)
            analyzeExistingPendantCapture(eventId)
        }
    }

    /**
     * Restarts captures left QUEUED or PROCESSING, for example after the process ended
     * mid-analysis. Records whose photo and audio files are both missing from disk are skipped.
     */
    private fun retryQueuedCaptures(store: SitoStore) {
        val now = System.currentTimeMillis()
        store.records
            .filter { it.status == MealStatus.QUEUED || it.status == MealStatus.PROCESSING }
            .forEach { record ->
                val hasPhotoForAnalysis = record.media.photoPath?.let { File(it).exists() } == true
                val hasUsableAudio = record.media.audioPath?.let { File(it).exists() } == true
                if (!hasPhotoForAnalysis && !hasUsableAudio) return@forEach
                // Captures still waiting for a voice note get the rest of the pendant delay before analysis.
                if ((record.queueReason == MealQueueReason.WAITING_FOR_VOICE || record.source == MealSource.PENDANT_PHOTO) &&
                    !hasUsableAudio
                ) {
                    // The remaining part of the pendant wait, measured from the last update.
                    // Updated 10 s ago gives 23_000 - 10_000 = 13_000 ms; updated 30 s ago gives a
                    // negative value, clamped to 0.
                    val delayMs = (
                        record.updatedAtMillis +
                            PENDANT_PHOTO_ANALYSIS_DELAY_MS -
                            now
                        ).coerceAtLeast(0L)
                    pendingPendantAnalysis.remove(record.eventId ?: record.id)?.cancel()
                    pendingPendantAnalysis[record.eventId ?: record.id] = viewModelScope.launch {
                        retryQueuedCapture(delayMs, this@SitoViewModel, record)
                    }
                } else {
                    viewModelScope.launch { analyzeRecord(record) }
                }
            }
    }

    /**
     * Removes its own map entry first, so the finished job no longer sits in the map. Records that
     * reached READY or CONFIRMED during the wait are left alone.
     */
    internal suspend fun analyzeExistingPendantCapture(eventId: String) {
        pendingPendantAnalysis.remove(eventId)
        val record = _state.value.store.records.firstOrNull { it.eventId == eventId } ?: return
        if (record.status == MealStatus.READY || record.status == MealStatus.CONFIRMED) return
        analyzeRecord(record)
    }

    // The pendant analysis that recordPendantMedia starts at once, for the event's current record.
    private suspend fun runPendantAnalysis(eventId: String) = analyzeRecordedPendantMedia(this, eventId)

    // Marks the record as processing, then runs the analysis up to three times,
    // queueing the record between attempts and storing the final outcome.
    private suspend fun analyzeRecord(initialRecord: MealRecord) {
        // The fresh updatedAtMillis written here is used after each request to tell whether anyone
        // else has changed the record since.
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

        // Each pass sends the current processingRecord. A retry replaces it with a re-read copy,
        // so later attempts use the latest stored fields.
        repeat(ANALYSIS_ATTEMPTS) { attemptIndex ->
            val analysisResult = try {
                Result.success(
                    mealApi.analyzeCapture(
                        eventId = processingRecord.eventId ?: processingRecord.id,
                        capturedAtMillis = processingRecord.capturedAtMillis,
                        source = processingRecord.source.analyticsName(),
                        photoFile = processingRecord.media.photoPath?.let(::File),
                        audioFile = processingRecord.media.audioPath?.let(::File),
                        audioQuality = processingRecord.media.audioQuality
                    )
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown rather than turned into an analysis failure, so a
                // cancelled job stops without marking the record FAILED.
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // A record deleted while the request was running ends the analysis without writing
            // anything.
            val latestRecord =
                _state.value.store.records.firstOrNull { it.id == processingRecord.id }
                    ?: return

            // Any write in between, such as updateMedia attaching audio, changes updatedAtMillis
            // or the media, and the result is then dropped rather than overwriting the newer
            // record.
            if (
                latestRecord.updatedAtMillis != processingRecord.updatedAtMillis ||
                latestRecord.media != processingRecord.media
            ) {
                return
            }

            // Confidence below 0.55 asks the user to check the result: 0.54 gives
            // NEEDS_CLARIFICATION, 0.55 gives READY.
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
                trackMealSaved(record = readyRecord)
                scheduleDiarySync()
                return
            }
            // A failed Result is the only way to reach this line, since success returned above, so
            // the exception is present.
            val analysisError = analysisResult.exceptionOrNull()!!
            // The same ANALYSIS_ATTEMPTS as the repeat above, so the retry decision knows which
            // attempt is the last.
            if (shouldRetryAnalysis(
                    error = analysisError,
                    completedAttempt = attemptIndex,
                    maxAttempts = ANALYSIS_ATTEMPTS
                )
            ) {
                // Between attempts the record is shown as QUEUED with a message saying it will
                // retry. Example: a retryable error on attempt 0 leads to a 1.5 s wait, on attempt
                // 1 to a 5 s wait, and on attempt 2 the record becomes FAILED.
                _state.value = _state.value.copy(
                    store = repository.upsertRecord(
                        processingRecord.copy(
                            status = MealStatus.QUEUED,
                            updatedAtMillis = System.currentTimeMillis(),
                            errorMessage = honestAnalysisError(
                                error = analysisError,
                                retrying = true
                            ),
                            queueReason =
                                MealQueueReason.WAITING_FOR_ANALYSIS
                        )
                    )
                )
                scheduleDiarySync()

                // There must be a delay entry for every attempt index that shouldRetryAnalysis can
                // approve, at most index 1.
                delay(ANALYSIS_RETRY_DELAYS_MS[attemptIndex])

                // After the wait the record is re-read. Deletion, new media or an analysis that
                // arrived some other way ends this run.
                val latestAfterWait =
                    _state.value.store.records.firstOrNull {
                        it.id == processingRecord.id
                    } ?: return

                if (
                    latestAfterWait.media != processingRecord.media ||
                    latestAfterWait.analysis != null
                ) {
                    return
                }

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
                // Continues with the next attempt of the repeat.
                return@repeat
            } else {
                // Reached for a non-retryable error or after the last attempt; the message carries
                // no retry suffix.
                val failedRecord =
                    processingRecord.copy(
                        status = MealStatus.FAILED,
                        updatedAtMillis = System.currentTimeMillis(),
                        errorMessage = honestAnalysisError(
                            error = analysisError,
                            retrying = false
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

    /**
     * Without an access token nothing is scheduled. Otherwise the previous scheduled run is
     * cancelled and a new one gets the given delay, so several edits in quick succession lead to
     * one sync.
     */
    private fun scheduleDiarySync(delayMillis: Long = DIARY_SYNC_DEBOUNCE_MS) {
        if (diaryAccessToken == null) return
        diarySyncJob?.cancel()
        diarySyncJob = viewModelScope.launch {
            runScheduledDiarySync(delayMillis, this@SitoViewModel)
        }
    }

    /**
     * Needs the token, the user and the device id; a missing one ends the call without touching
     * state. The mutex lets only one run at a time work on the operation queue.
     */
    suspend fun synchronizeDiary() {
        diaryAccessToken ?: return
        val userId = diaryUserId ?: return
        val clientDeviceId = diaryClientDeviceId ?: return
        diarySyncMutex.withLock {
            val syncStartedAt = System.nanoTime()
            _state.value = _state.value.copy(isDiarySyncing = true, diarySyncError = null)
            runCatching {
                val freshAccessToken = accountSessionManager.accessToken()
                diaryAccessToken = freshAccessToken
                analytics.bind(userId, freshAccessToken)
                var currentStore = repository.load()
                // A store that belongs to another user is rebound before any operation is sent.
                if (currentStore.ownerUserId != userId) currentStore = repository.bindUser(userId)
                // When an automatic reclaim is allowed, the writer is claimed with transfer
                // permitted. Otherwise a stored writer is reused only if it belongs to this
                // device, and a new claim depends on the user's consent.
                var writer = if (appUpgradeStateStore.automaticWriterReclaimAllowed(
                        diarySessionRestored,
                        currentStore,
                        userId,
                        clientDeviceId,
                    )
                ) {
                    claimDiaryWriter(freshAccessToken, clientDeviceId, true)
                        .also { currentStore = repository.saveDiaryWriter(it) }
                } else {
                    currentStore.diaryWriter
                        ?.takeIf { it.clientDeviceId == clientDeviceId }
                        ?: claimDiaryWriter(freshAccessToken, clientDeviceId)
                            .also { currentStore = repository.saveDiaryWriter(it) }
                }
                // Runs until the store reports the restore as completed. The remote records get
                // their media downloaded before they are merged locally.
                if (!currentStore.diaryRestoreCompleted) {
                    val remote = accountApi.diarySnapshot(freshAccessToken)
                    currentStore = repository.restoreDiary(restoreDiaryMedia(remote, freshAccessToken))
                }
                // Sends the queue in batches of up to 100, so 250 operations go out as 100, 100
                // and 50. The loop ends only once acknowledgement or quarantine has emptied the
                // queue in the returned store.
                while (currentStore.diaryOperations.isNotEmpty()) {
                    val batch = currentStore.diaryOperations.take(DIARY_SYNC_BATCH_SIZE)
                    val appendResult = runCatching {
                        accountApi.appendDiaryOperations(freshAccessToken, writer, batch)
                    }.recoverCatching { error ->
                        val apiError = error as? AccountApiException ?: throw error
                        when {
                            // A stale writer is reclaimed once and the same batch resent; if the
                            // resend fails too, the error fails the sync.
                            apiError.status == 409 && apiError.errorCode == "stale_diary_writer" -> {
                                writer = claimDiaryWriter(freshAccessToken, clientDeviceId)
                                currentStore = repository.saveDiaryWriter(writer)
                                accountApi.appendDiaryOperations(freshAccessToken, writer, batch)
                            }
                            // Other client errors, except 401 and 429, switch to one-by-one
                            // sending. 401, 429 and server errors fall through to the else branch
                            // and fail the run, which is then retried later.
                            apiError.status in 400..499 && apiError.status !in setOf(401, 429) -> {
                                // Send the batch one operation at a time and quarantine the rejected ones.
                                batch.forEach { operation ->
                                    runCatching {
                                        accountApi.appendDiaryOperations(
                                            freshAccessToken,
                                            writer,
                                            listOf(operation),
                                        )
                                    }.onSuccess { acknowledged ->
                                        if (acknowledged.isEmpty()) throw IllegalStateException("Сервер не подтвердил операцию дневника")
                                        // Each accepted operation is acknowledged on its own. An
                                        // empty acknowledgement throws, and recoverCatching turns
                                        // that into a failure of the whole run.
                                        currentStore = repository.acknowledgeDiaryOperations(acknowledged)
                                    }.onFailure { operationError ->
                                        val rejected = operationError as? AccountApiException
                                            ?: throw operationError
                                        // Only a client rejection other than 401 or 429
                                        // quarantines the meal. Anything else is rethrown and
                                        // fails the run.
                                        if (rejected.status !in 400..499 || rejected.status in setOf(401, 429)) {
                                            throw rejected
                                        }
                                        currentStore = repository.quarantineDiaryEntities(
                                            setOf(operation.mealId),
                                            rejected.errorCode ?: "diary_operation_rejected",
                                        )
                                    }
                                }
                                // Every operation of this batch is now acknowledged or quarantined;
                                // go on with the rest of the queue.
                                null
                            }
                            else -> throw error
                        }
                    }
                    // Null means the batch was handled one operation at a time, so the loop goes
                    // straight to re-reading the queue.
                    val acknowledged = appendResult.getOrThrow() ?: continue
                    if (acknowledged.isEmpty()) throw IllegalStateException("Сервер не подтвердил операции дневника")
                    currentStore = repository.acknowledgeDiaryOperations(acknowledged)
                }
                currentStore
            }.onSuccess { synchronized ->
                val durationMillis = (System.nanoTime() - syncStartedAt) / 1_000_000
                analytics.track(
                    name = "sync_completed",
                    result = "success",
                    properties = mapOf("duration_ms" to AnalyticsValue.Number(durationMillis)),
                )
                appUpgradeStateStore.markDiarySyncSucceeded()
                // The synced store is merged into the store currently in state, not assigned over
                // it, because meals may have been edited while the sync ran.
                _state.value = _state.value.copy(
                    store = mergeDiarySyncResult(_state.value.store, synchronized),
                    isDiarySyncing = false,
                    diarySyncError = null,
                )
            }.onFailure { error ->
                val durationMillis = (System.nanoTime() - syncStartedAt) / 1_000_000
                analytics.track(
                    name = "sync_completed",
                    result = "failed",
                    properties = mapOf("duration_ms" to AnalyticsValue.Number(durationMillis)),
                )
                // A transfer request needs the user's consent, so no error text is shown, the
                // prompt flag is set and no automatic retry is started.
                val transferRequired = error is AccountApiException &&
                    error.errorCode == "diary_writer_transfer_required"
                _state.value = _state.value.copy(
                    isDiarySyncing = false,
                    diarySyncError = if (transferRequired) {
                        null
                    } else {
                        "Изменения сохранены на телефоне и будут отправлены позже"
                    },
                    diaryTransferRequired = transferRequired,
                )
                // Other failures retry on their own while an account is still bound.
                if (!transferRequired && diaryAccessToken != null) {
                    diarySyncJob = viewModelScope.launch { synchronizeDiaryAfterDelay(this@SitoViewModel) }
                }
            }
        }
    }

    // The consent helper passes in whether the user confirmed taking over the diary writer role.
    private suspend fun claimDiaryWriter(
        accessToken: String,
        clientDeviceId: String,
        automaticAllowTransfer: Boolean = false
    ): DiaryWriterState = diaryWriterTransferConsent.claim { confirmedTransfer ->
        accountApi.claimDiaryWriter(
            accessToken = accessToken,
            clientDeviceId = clientDeviceId,
            allowTransfer = confirmedTransfer || automaticAllowTransfer
        )
    }

    /**
     * result and the needs_clarification flag both come from the record's status at the time of
     * the call.
     */
    private suspend fun trackMealSaved(record: MealRecord) {
        analytics.track(
            "meal_saved",
            flowId = record.analyticsFlowId(),
            source = record.source.analyticsName(),
            result = if (record.status == MealStatus.NEEDS_CLARIFICATION) "needs_clarification" else "success",
            properties = mapOf("needs_clarification" to AnalyticsValue.Flag(record.status == MealStatus.NEEDS_CLARIFICATION))
        )
    }

    /**
     * Returns at once without a bound user. Otherwise it reads the local store and the server
     * preferences. When shouldUploadGoalProfile says no upload is needed, the server profile is
     * written locally. Otherwise the local profile is saved against the server revision it was
     * based on.
     */
    private suspend fun synchronizeGoalProfile() {
        if (diaryUserId == null) return
        goalProfileSyncMutex.withLock {
            // Any failure keeps the profile on the device and schedules another attempt.
            runCatching {
                val token = accountSessionManager.accessToken()
                val local = repository.load()
                val remote = accountApi.preferences(token)
                if (!shouldUploadGoalProfile(local, remote.revision)) {
                    repository.replaceGoalProfile(
                        remote.revision,
                        remote.goalProfile,
                        local.goalProfileLocalRevision,
                    )
                } else {
                    val saved = try {
                        accountApi.savePreferences(
                            accessToken = token,
                            baseRevision = remote.revision,
                            goalProfile = local.goalProfile,
                        )
                    } catch (caught: AccountApiException) {
                        // On a revision conflict it re-reads the server once and saves again. A
                        // second conflict fails the run and leads to a scheduled retry.
                        if (
                            caught.status == HttpURLConnection.HTTP_CONFLICT &&
                            caught.errorCode == "preferences_revision_conflict"
                        ) {
                            // The server revision changed meanwhile: re-read it and save again.
                            val reread = accountApi.preferences(token)
                            accountApi.savePreferences(
                                token,
                                reread.revision,
                                local.goalProfile,
                            )
                        } else {
                            throw caught
                        }
                    }
                    // The local revision read before the upload is passed along.
                    // mergeGoalProfileSyncResult can then tell whether the profile was edited
                    // again during the sync.
                    repository.markGoalProfileSynced(
                        saved.revision,
                        saved.goalProfile,
                        local.goalProfileLocalRevision,
                    )
                }
            }.onSuccess { synced ->
                _state.value = _state.value.copy(
                    store = mergeGoalProfileSyncResult(_state.value.store, synced),
                )
            }.onFailure {
                _state.value = _state.value.copy(
                    goalProfileSyncError = "Ориентир сохранён на телефоне и будет отправлен после восстановления связи",
                )
                scheduleGoalProfileSync()
            }
        }
    }

    // Goal-profile sync scheduling: after a 30 second delay it clears the pending job
    // and runs the sync.
    private fun scheduleGoalProfileSync() {
        // Does nothing without a user or while a retry job is still active.
        if (diaryUserId == null || goalProfileSyncJob?.isActive == true) return
        goalProfileSyncJob = viewModelScope.launch {
            delay(GOAL_PROFILE_SYNC_RETRY_MS)
            // The job clears its own reference before syncing. The job is still active during the
            // sync, so a failure inside it would otherwise find isActive true and schedule no
            // further retry.
            goalProfileSyncJob = null
            synchronizeGoalProfile()
        }
    }

    // Uploads queued local habit operations, refreshes the cached profile and publishes the
    // resulting state; on failure falls back to the locally stored state and reschedules.
    suspend fun synchronizeHabits() {
        // Checks the user inside the lock, so a sync that waited behind another one stops if the
        // account was unbound meanwhile.
        habitSyncMutex.withLock {
            diaryUserId ?: return@withLock
            _state.value = _state.value.copy(isHabitsLoading = true, habitsError = null)
            runCatching {
                val accessToken = accountSessionManager.accessToken()
                val local = habitRepository.load()
                // Operations are sent in queue order, and each is removed only after the server
                // accepted it. A failure leaves that operation and all later ones queued for the
                // next run.
                local.operations.forEach { operation ->
                    applyHabitOperation(accessToken, operation)
                    habitRepository.removeOperation(operation.operationId)
                }
                val response = accountApi.habitProfile(accessToken)
                // The server profile is cached, and the returned state, which holds both the
                // profile and any remaining operations, is what gets published.
                habitRepository.cacheProfile(response)
            }.onSuccess { synchronizedState ->
                _state.value = _state.value.copy(
                    isHabitsLoading = false,
                    habitProfile = synchronizedState.profile,
                    habitsPendingSync = synchronizedState.operations.isNotEmpty(),
                    habitsOffline = false,
                    habitsError = null
                )
            }.onFailure {
                // If the local read also fails, the profile already on screen is kept and pending
                // is reported as false.
                val local = runCatching { habitRepository.load() }.getOrNull()
                val current = _state.value
                val profile = local?.profile ?: _state.value.habitProfile
                val pending = local?.operations?.isNotEmpty() == true
                _state.value = current.copy(
                    isHabitsLoading = false,
                    habitProfile = profile,
                    habitsPendingSync = pending,
                    habitsOffline = true,
                    habitsError = if (pending) {
                        "Изменения сохранены на телефоне и ждут отправки"
                    } else {
                        "Показана последняя сохранённая версия"
                    }
                )
                scheduleHabitSync()
            }
        }
    }

    private fun scheduleHabitSync() {
        // Same guard and self-clearing pattern as scheduleGoalProfileSync, with a 30 s wait.
        if (diaryUserId == null || habitSyncJob?.isActive == true) return
        habitSyncJob = viewModelScope.launch {
            delay(HABIT_SYNC_RETRY_MS)
            habitSyncJob = null
            synchronizeHabits()
        }
    }

    /**
     * Turns one queued operation into server calls. A missing field required for its kind makes
     * requireNotNull throw, which fails the sync run before the operation is removed.
     */
    private suspend fun applyHabitOperation(accessToken: String, operation: LocalHabitOperation) {
        when (operation.kind) {
            HabitRepository.KIND_LEARNING -> accountApi.setHabitLearning(accessToken, requireNotNull(operation.enabled))
            HabitRepository.KIND_SUPPRESSION -> {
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
                // A null enabled is sent as true, since only an explicit false disables the
                // suppression.
                accountApi.setHabitSuppression(
                    accessToken,
                    foodId,
                    attribute,
                    operation.enabled != false,
                )
            }
            HabitRepository.KIND_OVERRIDE -> {
                val foodId = requireNotNull(operation.foodIdentityId)
                val attribute = requireNotNull(operation.attribute)
                // The suppression is turned off before the value is saved, so the new override is
                // not hidden by an earlier suppression of the same pair.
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

    /**
     * Downloads photo and audio for each remote record, one record after another, keyed by event
     * id or else record id. A null download result sets that path to null in the returned record.
     */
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
        record.copy(
            media = record.media.copy(
                photoPath = photo?.absolutePath,
                audioPath = audio?.absolutePath,
            ),
        )
    }
}

/**
 * The wait before a pendant photo without voice is analyzed. It is used both by
 * schedulePendantPhotoAnalysis and by the remaining-delay calculation in retryQueuedCaptures.
 */
private const val PENDANT_PHOTO_ANALYSIS_DELAY_MS = 23_000L

/**
 * If the local revision in state is higher than the one the sync worked from, the user edited
 * during the sync. The current profile is then kept, the higher server revision taken and the
 * profile marked pending. Example: current local revision 5 against synced 4 keeps the current
 * profile. Equal or lower revisions take every goal field from the synced store.
 */
internal fun mergeGoalProfileSyncResult(current: SitoStore, synced: SitoStore): SitoStore = if (current.goalProfileLocalRevision > synced.goalProfileLocalRevision) {
    current.copy(
        goalProfileRevision = max(current.goalProfileRevision, synced.goalProfileRevision),
        goalProfileSyncInitialized = current.goalProfileSyncInitialized || synced.goalProfileSyncInitialized,
        goalProfilePendingSync = true,
    )
} else {
    current.copy(
        goalProfile = synced.goalProfile,
        goalProfileRevision = synced.goalProfileRevision,
        goalProfileLocalRevision = synced.goalProfileLocalRevision,
        goalProfileSyncInitialized = synced.goalProfileSyncInitialized,
        goalProfilePendingSync = synced.goalProfilePendingSync,
        goalProfileEditedAtMillis = synced.goalProfileEditedAtMillis,
    )
}

/**
 * API errors show their own safeMessage, an IllegalArgumentException is reported as damaged or
 * unavailable local material, and anything else as a send failure. When retrying, a retry notice
 * is appended after a space.
 */
internal fun honestAnalysisError(error: Throwable, retrying: Boolean): String {
    val base = when (error) {
        is MealApiException -> error.safeMessage
        is IllegalArgumentException -> "Материал на телефоне повреждён или недоступен."
        else -> "Не удалось отправить материал на анализ."
    }
    return if (retrying) "$base Повторяю автоматически…" else base
}

/**
 * Retries only errors the API marks retryable, and only before the last attempt. With maxAttempts
 * 3, completed attempts 0 and 1 may retry and attempt 2 may not.
 */
internal fun shouldRetryAnalysis(error: Throwable, completedAttempt: Int, maxAttempts: Int): Boolean = (error as? MealApiException)?.retryable == true &&
    completedAttempt < maxAttempts - 1

/**
 * Removes the food and attribute pair from the explicit, learned and suppressed lists, so the
 * helpers below can add exactly one fresh entry.
 */
internal fun HabitProfileResponse.withoutHabit(foodIdentityId: String, attribute: String): HabitProfileResponse = copy(
    explicit = explicit.filterNot { it.foodIdentityId == foodIdentityId && it.attribute == attribute },
    learned = learned.filterNot { it.foodIdentityId == foodIdentityId && it.attribute == attribute },
    suppressed = suppressed.filterNot { it.foodIdentityId == foodIdentityId && it.attribute == attribute },
)

/**
 * The new explicit entry is appended after the remaining ones. It keeps the source id when there
 * is one, otherwise it gets a pending: id, and product falls back to the food id.
 */
internal fun HabitProfileResponse.withOverride(source: HabitPreferenceResponse?, foodIdentityId: String, attribute: String, value: String): HabitProfileResponse {
    val base = withoutHabit(foodIdentityId, attribute)
    val pending = HabitPreferenceResponse(
        id = source?.id ?: "pending:$foodIdentityId:$attribute",
        foodIdentityId = foodIdentityId,
        product = source?.product ?: foodIdentityId,
        attribute = attribute,
        value = value,
        allowedValues = source?.allowedValues ?: emptyList(),
    )
    return base.copy(explicit = base.explicit + pending)
}

/**
 * The suppressed entry always gets a suppressed: id and an empty value. Only product and
 * allowedValues are taken from the source preference.
 */
internal fun HabitProfileResponse.withSuppression(source: HabitPreferenceResponse?, foodIdentityId: String, attribute: String): HabitProfileResponse {
    val base = withoutHabit(foodIdentityId, attribute)
    val pending = HabitPreferenceResponse(
        id = "suppressed:$foodIdentityId:$attribute",
        foodIdentityId = foodIdentityId,
        product = source?.product ?: foodIdentityId,
        attribute = attribute,
        value = "",
        allowedValues = source?.allowedValues ?: emptyList(),
    )
    return base.copy(suppressed = base.suppressed + pending)
}

/**
 * Picks the most recent photo-only pendant record captured at most windowMillis before the audio,
 * bounds included. Example: photos at 100_000 and 130_000 ms with audio at 150_000 give gaps of
 * 50_000 (outside) and 20_000 (inside), so the 130_000 record is returned. A photo taken after the
 * audio gives a negative gap and is excluded.
 */
internal fun findAttachablePendantPhoto(
    records: List<MealRecord>,
    audioCapturedAtMillis: Long,
    windowMillis: Long = 45_000,
): MealRecord? = records
    .asSequence()
    .filter {
        it.source == MealSource.PENDANT_PHOTO &&
            it.media.photoPath != null &&
            it.media.audioPath == null &&
            (audioCapturedAtMillis - it.capturedAtMillis) in 0..windowMillis
    }
    .maxByOrNull { it.capturedAtMillis }

/**
 * Returns the first record with the event id, or null when there is none.
 */
internal fun findPendantRecordByEventId(records: List<MealRecord>, eventId: String): MealRecord? =
    records.firstOrNull { it.eventId == eventId }

/**
 * CONFIRMED never changes. READY stays READY only when the media did not change. Everything else,
 * including a new record (null status), becomes QUEUED.
 */
internal fun pendantStatusAfterMedia(existingStatus: MealStatus?, mediaChanged: Boolean): MealStatus = when {
    existingStatus == MealStatus.CONFIRMED -> MealStatus.CONFIRMED
    existingStatus == MealStatus.READY && !mediaChanged -> MealStatus.READY
    else -> MealStatus.QUEUED
}

/**
 * The event id when present, so every analytics event about one pendant capture shares a flow id.
 */
internal fun MealRecord.analyticsFlowId(): String = eventId ?: id

/**
 * The when covers every source without an else, so adding a source fails compilation until it gets
 * a name here. The same names are also sent as the source to the analysis API.
 */
internal fun MealSource.analyticsName(): String = when (this) {
    MealSource.PHONE_CAMERA -> "phone_camera"
    MealSource.GALLERY -> "gallery"
    MealSource.BARCODE -> "barcode"
    MealSource.PHONE_VOICE -> "phone_voice"
    MealSource.MANUAL -> "manual"
    MealSource.PENDANT_PHOTO -> "pendant_photo"
    MealSource.PENDANT_AUDIO -> "pendant_audio"
    MealSource.PENDANT_PHOTO_AUDIO -> "pendant_photo_audio"
}

/**
 * Upper bounds are exclusive: 90_000 ms gives 1m_1h and exactly 60_000 also gives 1m_1h. A
 * negative duration lands in lt_1m.
 */
internal fun lifetimeBucket(milliseconds: Long): String = when {
    milliseconds < 60_000L -> "lt_1m"
    milliseconds < 3_600_000L -> "1m_1h"
    milliseconds < 86_400_000L -> "1h_24h"
    milliseconds < 7 * 86_400_000L -> "1d_7d"
    else -> "gte_7d"
}

/**
 * Adds the sizes of the photo and audio files that exist; missing files count as zero. Example:
 * 300_000 + 250_000 = 550_000 bytes gives 500k_2m.
 */
internal fun MealMedia.bytesBucket(): String {
    val bytes = listOfNotNull(photoPath, audioPath)
        .sumOf { path -> File(path).takeIf(File::isFile)?.length() ?: 0L }
    return when {
        bytes < 100_000L -> "lt_100k"
        bytes < 500_000L -> "100k_500k"
        bytes < 2_000_000L -> "500k_2m"
        else -> "gte_2m"
    }
}
