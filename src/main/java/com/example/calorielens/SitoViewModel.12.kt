package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.data.HabitRepository
import com.example.calorielens.network.AccountApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SitoViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val accountSessionManager = AccountSessionManager(application)
    private val habitRepository = HabitRepository(application)
    private val accountApi = AccountApi()
    private var diaryUserId: String? = null
    private val _state = MutableStateFlow(SitoUiState())
    val state: StateFlow<SitoUiState> = _state.asStateFlow()
    private val habitSyncMutex = Mutex()

    // Uploads queued local habit operations, refreshes the cached profile and publishes the
    // resulting state; on failure falls back to the locally stored state and reschedules.
    suspend fun synchronizeHabits() {
        // The lock keeps two syncs from running at once, so the same queued operation is not sent
        // twice.
        habitSyncMutex.withLock {
            // Without a diary user this returns before any state change, so the progress flag is
            // never set.
            diaryUserId ?: return@withLock
            _state.value = _state.value.copy(habitSyncInProgress = true, habitSyncMessage = null)
            runCatching {
                val accessToken = accountSessionManager.accessToken()
                val local = habitRepository.load()
                local.operations.forEach { operation ->
                    applyHabitOperation(accessToken, operation)
                    // Each operation is dequeued only after it has been applied, so a failure
                    // mid-loop leaves just the unsent ones queued.
                    habitRepository.removeOperation(operation.operationId)
                }
                val response = accountApi.habitProfile(accessToken)
                // The value returned here feeds onSuccess, where it supplies the profile and the
                // pending-operations flag.
                habitRepository.cacheProfile(response)
            }.onSuccess { synchronizedState ->
                _state.value = _state.value.copy(
                    habitSyncInProgress = false,
                    habitProfile = synchronizedState.profile,
                    habitPendingSync = synchronizedState.operations.isNotEmpty(),
                    habitSyncRequired = false,
                    habitSyncMessage = null
                )
            }.onFailure {
                // A failing reload must not throw out of the failure handler, so it yields null
                // and the shown profile is kept.
                val local = runCatching { habitRepository.load() }.getOrNull()
                val current = _state.value
                val profile = local?.profile ?: _state.value.habitProfile
                val pending = local?.operations?.isNotEmpty() == true
                _state.value = current.copy(
                    habitSyncInProgress = false,
                    habitProfile = profile,
                    habitPendingSync = pending,
                    habitSyncRequired = true,
                    habitSyncMessage = if (pending) {
                        "Изменения сохранены на телефоне и ждут отправки"
                    } else {
                        "Показана последняя сохранённая версия"
                    }
                )
                scheduleHabitSync()
            }
        }
    }

}
