package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.analytics.AnalyticsValue
import com.example.calorielens.data.MealRepository
import com.example.calorielens.data.mergeDiarySyncResult
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: MealRepository
    private lateinit var accountApi: AccountApi
    private lateinit var accountSessionManager: AccountSessionManager
    private lateinit var analytics: AnalyticsRepository
    private lateinit var appUpgradeStateStore: AppUpgradeStateStore
    private lateinit var diarySyncMutex: Mutex
    private lateinit var _state: MutableStateFlow<SitoUiState>
    private lateinit var state: StateFlow<SitoUiState>
    private var diarySyncJob: Job? = null
    private var diarySessionRestored: Boolean = false
    private var diaryAccessToken: String? = null
    private var diaryUserId: String? = null
    private var diaryClientDeviceId: String? = null

    /**
     * This debounces requests: each call cancels the pending one, so a burst of changes leads to
     * one sync. It does nothing without a token.
     */
    private fun scheduleDiarySync(delayMillis: Long = 750) {
        if (diaryAccessToken == null) return
        diarySyncJob?.cancel()
        diarySyncJob = viewModelScope.launch {
            delay(delayMillis)
            synchronizeDiary()
        }
    }

    suspend fun synchronizeDiary() {
        diaryAccessToken ?: return
        val userId = diaryUserId ?: return
        val clientDeviceId = diaryClientDeviceId ?: return
        // The mutex keeps two syncs from sending the same queue at once.
        diarySyncMutex.withLock {
            val syncStartedAt = System.nanoTime()
            _state.value = _state.value.copy(isSyncingDiary = true, diarySyncError = null)
            runCatching {
                // The stored token is replaced on each run, so later token checks see the
                // refreshed value.
                val freshAccessToken = accountSessionManager.accessToken()
                diaryAccessToken = freshAccessToken
                analytics.bind(userId, freshAccessToken)
                var currentStore = repository.load()
                // A store owned by another user is rebound before any writer or queue is used.
                if (currentStore.ownerUserId != userId) currentStore = repository.bindUser(userId)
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
                    // A saved writer is reused only when it belongs to this device. Otherwise a
                    // new one is claimed and saved.
                    currentStore.diaryWriter
                        ?.takeIf { it.clientDeviceId == clientDeviceId }
                        ?: claimDiaryWriter(freshAccessToken, clientDeviceId)
                            .also { currentStore = repository.saveDiaryWriter(it) }
                }
                // The remote snapshot is restored once, before any queued operation is sent.
                if (!currentStore.diaryRestoreCompleted) {
                    val remote = accountApi.diarySnapshot(freshAccessToken)
                    currentStore = repository.restoreDiary(restoreDiaryMedia(remote, freshAccessToken))
                }
                // The loop ends only when the queue is empty, so every pass must shrink it by
                // acknowledging or quarantining operations. Each pass sends at most 100
                // operations.
                while (currentStore.diaryOperations.isNotEmpty()) {
                    val batch = currentStore.diaryOperations.take(100)
                    val appendResult = runCatching {
                        accountApi.appendDiaryOperations(freshAccessToken, writer, batch)
                    }.recoverCatching { error ->
                        val apiError = error as? AccountApiException ?: throw error
                        when {
                            // The writer is reclaimed once and the batch is resent. If the resend
                            // fails, the error ends the whole sync.
                            apiError.status == 409 && apiError.errorCode == "stale_diary_writer" -> {
                                writer = claimDiaryWriter(freshAccessToken, clientDeviceId)
                                currentStore = repository.saveDiaryWriter(writer)
                                accountApi.appendDiaryOperations(freshAccessToken, writer, batch)
                            }
                            // A 401, a 429, a status outside 4xx or any other kind of error aborts
                            // the sync. Only other client errors fall back to sending each
                            // operation alone.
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
                                        currentStore = repository.acknowledgeDiaryOperations(acknowledged)
                                    }.onFailure { operationError ->
                                        val rejected = operationError as? AccountApiException
                                            ?: throw operationError
                                        // This uses the same rule as the batch, so only an
                                        // operation-specific client error is quarantined and
                                        // anything else aborts the sync.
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
                    // A null result means the batch was already handled one operation at a time,
                    // so the loop restarts with the queue re-read from currentStore.
                    val acknowledged = appendResult.getOrThrow() ?: continue
                    // An empty acknowledgement would leave the queue unchanged and repeat this
                    // pass forever, so it fails the sync instead.
                    if (acknowledged.isEmpty()) throw IllegalStateException("Сервер не подтвердил операции дневника")
                    currentStore = repository.acknowledgeDiaryOperations(acknowledged)
                }
                currentStore
            }.onSuccess { synchronized ->
                val durationMillis = (System.nanoTime() - syncStartedAt) / 1_000_000
                analytics.track(
                    event = "sync_completed",
                    outcome = "success",
                    payload = mapOf("duration_ms" to AnalyticsValue.Number(durationMillis)),
                )
                appUpgradeStateStore.markDiarySyncSucceeded()
                // The synchronized store is merged into the current UI store rather than replacing
                // it.
                _state.value = _state.value.copy(
                    store = mergeDiarySyncResult(_state.value.store, synchronized),
                    isSyncingDiary = false,
                    diarySyncError = null,
                )
            }.onFailure { error ->
                val durationMillis = (System.nanoTime() - syncStartedAt) / 1_000_000
                analytics.track(
                    event = "sync_completed",
                    outcome = "failed",
                    payload = mapOf("duration_ms" to AnalyticsValue.Number(durationMillis)),
                )
                // A transfer request gets no error text and no retry, because
                // diaryTransferRequired carries it to the UI.
                val transferRequired = error is AccountApiException &&
                    error.errorCode == "diary_writer_transfer_required"
                _state.value = _state.value.copy(
                    isSyncingDiary = false,
                    diarySyncError = if (transferRequired) {
                        null
                    } else {
                        "Изменения сохранены на телефоне и будут отправлены позже"
                    },
                    diaryTransferRequired = transferRequired,
                )
                // A retry is scheduled only while a token is present and no transfer is required.
                if (!transferRequired && diaryAccessToken != null) {
                    diarySyncJob = viewModelScope.launch { retryDiarySync(this@SitoViewModel) }
                }
            }
        }
    }
}
