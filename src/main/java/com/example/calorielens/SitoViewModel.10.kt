package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.data.MealRepository
import com.example.calorielens.data.shouldUploadGoalProfile
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SitoViewModel(
    application: Application,
    private val repository: MealRepository,
    private val accountApi: AccountApi,
    private val accountSessionManager: AccountSessionManager,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(SitoUiState())
    private val goalProfileSyncMutex = Mutex()
    private var diaryUserId: String? = null

    /**
     * Reconciles the goal profile with the account server and reports the merged result or a
     * failure through _state.
     */
    private suspend fun synchronizeGoalProfile() {
        // Nothing is synced until a diary user is known.
        if (diaryUserId == null) return
        // Runs are serialized, so two syncs never interleave their read, compare and write steps.
        goalProfileSyncMutex.withLock {
            // Any failure keeps the profile on the device and schedules another attempt.
            runCatching {
                val token = accountSessionManager.accessToken()
                val local = repository.load()
                val remote = accountApi.preferences(token)
                // When the local profile has nothing to upload against this server revision, the
                // server copy replaces the local one.
                if (!local.shouldUploadGoalProfile(remote.revision)) {
                    repository.replaceGoalProfile(
                        remote.revision,
                        remote.goalProfile,
                        local.goalProfileLocalRevision,
                    )
                } else {
                    // The save is conditional on the revision just read, so a concurrent change on
                    // the server yields a conflict.
                    val saved = try {
                        accountApi.savePreferences(
                            token = token,
                            expectedRevision = remote.revision,
                            goalProfile = local.goalProfile,
                        )
                    } catch (caught: AccountApiException) {
                        if (
                            caught.status == HttpURLConnection.HTTP_CONFLICT &&
                            caught.errorCode == "preferences_revision_conflict"
                        ) {
                            // The server revision changed meanwhile: re-read it and save again.
                            val reread = accountApi.preferences(token)
                            // Only one retry: a second conflict propagates to onFailure, which
                            // schedules a later attempt.
                            accountApi.savePreferences(
                                token,
                                reread.revision,
                                local.goalProfile,
                            )
                        } else {
                            // Other API errors reach onFailure.
                            throw caught
                        }
                    }
                    repository.markGoalProfileSynced(
                        saved.revision,
                        saved.goalProfile,
                        local.goalProfileLocalRevision,
                    )
                }
            }.onSuccess { synced ->
                _state.value = _state.value.copy(
                    store = _state.value.store.mergeGoalProfileSyncResult(synced),
                )
            }.onFailure {
                _state.value = _state.value.copy(
                    message = "Ориентир сохранён на телефоне и будет отправлен после восстановления связи",
                )
                scheduleGoalProfileSync()
            }
        }
    }

}
