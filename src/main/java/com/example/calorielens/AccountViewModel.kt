/*
 * Runs the account screen as a state machine that covers restoring a stored session, a Telegram
 * login that polls the backend until it issues a session, an optional profile-name step, loading
 * and saving ML-data consent, logout and account deletion. Every UI-visible change goes through
 * the single _state flow. Login work runs in one tracked loginJob, which is cancelled before any
 * new login or resume starts. A pending Telegram login is kept both in memory and in
 * SecureSessionStore, so polling can resume after the app returns from Telegram or is recreated,
 * as long as the login has not expired.
 */
package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.account.AccountPhase
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.account.AccountUiState
import com.example.calorielens.account.MlDataConsentChoice
import com.example.calorielens.account.MlDataConsentPolicy
import com.example.calorielens.account.MlDataConsentRequest
import com.example.calorielens.account.PendingTelegramLogin
import com.example.calorielens.account.SecureSessionStore
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SecureSessionStore(application.applicationContext)
    private val api = AccountApi()
    private val sessionManager = AccountSessionManager(application.applicationContext, api)
    /**
     * Phase changes replace the whole AccountUiState, which drops every other field. Partial
     * updates such as busy flags or consent results use copy so the current phase and session
     * survive.
     */
    private val _state = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    /**
     * In-memory copy of the persisted pending login. loadValidPendingLogin checks this first and
     * falls back to the store, then writes the result back here.
     */
    private var pendingLogin: PendingTelegramLogin? = null
    /**
     * Holds the single active login coroutine. Cancelling it before launching another keeps two
     * pollers from racing to write _state.
     */
    private var loginJob: Job? = null

    /**
     * Until the launched restore coroutine sets a phase, observers see the default AccountUiState.
     */
    init {
        restoreSession()
    }

    fun deviceId(): String = sessionStore.deviceId()

    /**
     * Resumes an unexpired pending login instead of asking the backend for a new challenge, so
     * tapping login again during a login does not create a second challenge.
     */
    fun startTelegramLogin() {
        val current = loadValidPendingLogin()
        if (current != null) {
            resumePendingLogin(current)
            return
        }
        loginJob?.cancel()
        loginJob = viewModelScope.launch {
            _state.value = AccountUiState(phase = AccountPhase.OPENING_TELEGRAM)
            try {
                val start = api.startTelegram(sessionStore.deviceId())
                // The authorization URL is published while the phase is still OPENING_TELEGRAM.
                // authorizationOpened later clears it and moves to VERIFYING.
                _state.value = AccountUiState(
                    phase = AccountPhase.OPENING_TELEGRAM,
                    authorizationUrl = start.authorizationUrl,
                )
                val login = PendingTelegramLogin(start.challengeId, start.pollToken, start.expiresAt)
                pendingLogin = login
                // The login is persisted before polling starts, so a recreated view model can find
                // it through loadValidPendingLogin and resume.
                sessionStore.savePendingLogin(login)
                pollLogin(login)
            } catch (exception: AccountApiException) {
                clearPendingLogin()
                _state.value = AccountUiState(phase = AccountPhase.ERROR)
            } catch (_: IOException) {
                _state.value = AccountUiState(phase = AccountPhase.OFFLINE)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                clearPendingLogin()
                _state.value = AccountUiState(phase = AccountPhase.ERROR)
            }
        }
    }

    /**
     * Does nothing unless the build flag is set. It receives a session directly, so it skips the
     * PROFILE step and goes straight to AUTHENTICATED.
     */
    fun startTestLogin() {
        if (!BuildConfig.BACKEND_ENABLE_TEST_AUTH) return
        loginJob?.cancel()
        loginJob = viewModelScope.launch {
            _state.value = AccountUiState(phase = AccountPhase.VERIFYING)
            try {
                val session = api.startTestSession(sessionStore.deviceId()).requireSession()
                sessionStore.save(session)
                _state.value = AccountUiState(
                    phase = AccountPhase.AUTHENTICATED,
                    session = session,
                    mlDataConsentLoading = true,
                )
                loadMlDataConsent()
            } catch (_: IOException) {
                _state.value = AccountUiState(phase = AccountPhase.OFFLINE)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _state.value = AccountUiState(phase = AccountPhase.ERROR)
            }
        }
    }

    fun authorizationOpened() {
        // Only moves forward from OPENING_TELEGRAM, so a late or repeated call cannot overwrite a
        // phase that polling has already set.
        if (_state.value.phase == AccountPhase.OPENING_TELEGRAM) {
            _state.value = _state.value.copy(
                phase = AccountPhase.VERIFYING,
                authorizationUrl = null,
            )
        }
    }

    fun cancelLogin() {
        loginJob?.cancel()
        clearPendingLogin()
        _state.value = AccountUiState(phase = AccountPhase.NEEDS_AUTH)
    }

    /**
     * On success it resumes polling the stored login with no initial delay. If that login is
     * missing or expired there is nothing to poll, so the phase becomes ERROR.
     */
    fun telegramAuthorizationReturned(success: Boolean) {
        if (!success) {
            loginJob?.cancel()
            clearPendingLogin()
            _state.value = AccountUiState(phase = AccountPhase.ERROR)
            return
        }
        val current = loadValidPendingLogin()
        if (current == null) {
            _state.value = AccountUiState(phase = AccountPhase.ERROR)
        } else {
            resumePendingLogin(current)
        }
    }

    fun updateProfileName(value: String) {
        // The name is capped at 80 characters as it is typed, before any trimming.
        _state.value = _state.value.copy(profileName = value.take(80))
    }

    /**
     * The server is only called when the trimmed name differs from the current display name. For
     * example, " Ann " against "Ann" makes no call, and a blank name is sent as null. A failed
     * update keeps the old session and continues without showing an error.
     */
    fun finishProfile(skipUpdate: Boolean) {
        val current = _state.value
        val session = current.session ?: return
        viewModelScope.launch {
            val updated = if (skipUpdate) session else {
                val name = current.profileName.trim()
                if (name == session.user.displayName.orEmpty()) {
                    session
                } else {
                    runCatching { session.copy(user = api.updateProfile(sessionManager.accessToken(), name.ifEmpty { null })) }
                        .getOrDefault(session)
                }
            }
            // The session is saved on every path, even when it is unchanged, before moving to
            // AUTHENTICATED.
            sessionStore.save(updated)
            _state.value = AccountUiState(
                phase = AccountPhase.AUTHENTICATED,
                session = updated,
                mlDataConsentLoading = true,
            )
            loadMlDataConsent()
        }
    }

    fun saveMlDataConsent(futureMaterials: Boolean, existingMaterials: Boolean) {
        if (_state.value.session == null) return
        val currentConsent = _state.value.mlDataConsent
        // The choice is derived from a snapshot of the current consent taken before the coroutine
        // starts. MlDataConsentPolicy decides which combination is actually sent.
        val choice = MlDataConsentPolicy.next(
            current = MlDataConsentChoice(currentConsent.futureMaterials, currentConsent.existingMaterials),
            futureMaterials = futureMaterials,
            existingMaterials = existingMaterials,
        )
        viewModelScope.launch {
            _state.value = _state.value.copy(
                mlDataConsentSaving = true,
                mlDataConsentError = null,
            )
            runCatching {
                api.saveMlDataConsent(
                    sessionManager.accessToken(),
                    MlDataConsentRequest(
                        futureMaterials = choice.futureMaterials,
                        existingMaterials = choice.existingMaterials,
                    ),
                )
            }.onSuccess { consent ->
                _state.value = _state.value.copy(
                    mlDataConsent = consent,
                    mlDataConsentSaving = false,
                    mlDataConsentError = null,
                )
            }.onFailure {
                // On failure the previous mlDataConsent stays in place and only the saving flag
                // and error message change.
                _state.value = _state.value.copy(
                    mlDataConsentSaving = false,
                    mlDataConsentError = "Не удалось сохранить выбор. Попробуй ещё раз.",
                )
            }
        }
    }

    /**
     * Local data is cleared, and onConfirmed is called, only after the server confirms. On failure
     * the phase and session stay as they were and only busy and errorMessage change.
     */
    fun logout(onConfirmed: () -> Unit = {}) {
        if (_state.value.session == null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, errorMessage = null)
            runCatching { api.logout(sessionManager.accessToken()) }
                .onSuccess {
                    sessionStore.clear()
                    _state.value = AccountUiState(phase = AccountPhase.NEEDS_AUTH)
                    onConfirmed()
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        busy = false,
                        errorMessage = "Не получилось выйти. Данные на телефоне не удалены.",
                    )
                }
        }
    }

    /**
     * Uses the same confirm-then-clear order as logout, so the local session survives a failed
     * deletion.
     */
    fun deleteAccount(onConfirmed: () -> Unit = {}) {
        if (_state.value.session == null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, errorMessage = null)
            runCatching { api.deleteAccount(sessionManager.accessToken()) }
                .onSuccess {
                    sessionStore.clear()
                    _state.value = AccountUiState(phase = AccountPhase.NEEDS_AUTH)
                    onConfirmed()
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        busy = false,
                        errorMessage = "Удаление не завершено. Попробуй ещё раз позже.",
                    )
                }
        }
    }

    /**
     * A stored session is shown right away as AUTHENTICATED with sessionRestored set, before the
     * refresh finishes. Without a stored session, a valid pending login is resumed; otherwise the
     * phase becomes NEEDS_AUTH.
     */
    private fun restoreSession() {
        viewModelScope.launch {
            val stored = sessionStore.load()
            if (stored == null) {
                val current = loadValidPendingLogin()
                if (current == null) {
                    _state.value = AccountUiState(phase = AccountPhase.NEEDS_AUTH)
                } else {
                    resumePendingLogin(current)
                }
                return@launch
            }
            _state.value = AccountUiState(
                phase = AccountPhase.AUTHENTICATED,
                session = stored,
                sessionRestored = true,
                mlDataConsentLoading = true,
            )
            // After a refresh, only a 401 signs the user out. Any other failure keeps the stored
            // session and still loads consent, so an offline start stays signed in.
            runCatching { sessionManager.refreshSession() }
                .onSuccess { session ->
                    sessionStore.save(session)
                    _state.value = AccountUiState(
                        phase = AccountPhase.AUTHENTICATED,
                        session = session,
                        sessionRestored = true,
                        mlDataConsentLoading = true,
                    )
                    loadMlDataConsent()
                }
                .onFailure { error ->
                    if (error is AccountApiException && error.status == 401) {
                        sessionStore.clear()
                        _state.value = AccountUiState(phase = AccountPhase.NEEDS_AUTH)
                    } else {
                        loadMlDataConsent()
                    }
                }
        }
    }

    /**
     * A 404 clears the loading flag with no error and leaves mlDataConsent at its previous value.
     * Any other failure sets a generic message.
     */
    private suspend fun loadMlDataConsent() {
        _state.value = _state.value.copy(mlDataConsentLoading = true, mlDataConsentError = null)
        runCatching { api.getMlDataConsent(sessionManager.accessToken()) }
            .onSuccess { consent ->
                _state.value = _state.value.copy(
                    mlDataConsent = consent,
                    mlDataConsentLoading = false,
                    mlDataConsentError = null,
                )
            }
            .onFailure { error ->
                _state.value = _state.value.copy(
                    mlDataConsentLoading = false,
                    mlDataConsentError = if (error is AccountApiException && error.status == 404) {
                        null
                    } else {
                        "Настройки использования данных пока недоступны."
                    },
                )
            }
    }

    private fun resumePendingLogin(login: PendingTelegramLogin) {
        loginJob?.cancel()
        pendingLogin = login
        _state.value = AccountUiState(phase = AccountPhase.VERIFYING)
        // The first poll runs immediately because a resumed login may already be complete on the
        // server.
        loginJob = viewModelScope.launch { pollLogin(login, skipFirstDelay = true) }
    }

    /**
     * Polls at most 400 times, 1.5 s apart, which is about 600 s plus request time. Any status
     * other than "pending" must carry a session and leads to PROFILE. Denial or cancellation by
     * Telegram leads to CANCELLED, and running out of attempts leads to ERROR.
     */
    private suspend fun pollLogin(
        login: PendingTelegramLogin,
        skipFirstDelay: Boolean = false,
    ) {
        // Counts consecutive I/O failures only. It resets after each successful poll response.
        var networkErrors = 0
        repeat(MAX_POLL_ATTEMPTS) { attempt ->
            if (!skipFirstDelay || attempt > 0) delay(POLL_INTERVAL_MS)
            try {
                val status = api.completeTelegram(login.challengeId, login.pollToken)
                networkErrors = 0
                if (status.status != "pending") {
                    val session = status.requireSession()
                    clearPendingLogin()
                    sessionStore.save(session)
                    _state.value = AccountUiState(
                        phase = AccountPhase.PROFILE,
                        session = session,
                        profileName = session.user.displayName.orEmpty(),
                    )
                    return
                }
            } catch (exception: AccountApiException) {
                if (exception.errorCode == "telegram_access_denied" || exception.errorCode == "telegram_authorization_cancelled") {
                    clearPendingLogin()
                    _state.value = AccountUiState(phase = AccountPhase.CANCELLED)
                    return
                }
                // 401 and 410 end the login; other API errors fall through and the loop keeps polling.
                if (exception.status == 401 || exception.status == 410) {
                    clearPendingLogin()
                    _state.value = AccountUiState(phase = AccountPhase.ERROR)
                    return
                }
            } catch (_: IOException) {
                networkErrors += 1
                // From the fourth consecutive failure onward the phase is OFFLINE, but the loop
                // keeps polling until it returns or runs out of attempts.
                if (networkErrors >= NETWORK_ERRORS_BEFORE_OFFLINE) {
                    _state.value = AccountUiState(phase = AccountPhase.OFFLINE)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                clearPendingLogin()
                _state.value = AccountUiState(phase = AccountPhase.ERROR)
                return
            }
        }
        // Reached only after every attempt has come back pending or failed without returning.
        clearPendingLogin()
        _state.value = AccountUiState(phase = AccountPhase.ERROR)
    }

    /**
     * expiresAt must be an ISO-8601 instant that Instant.parse accepts. An expired login is
     * removed from both memory and the store, so later calls return null quickly.
     */
    private fun loadValidPendingLogin(): PendingTelegramLogin? {
        val candidate = pendingLogin ?: sessionStore.loadPendingLogin() ?: return null
        // An unparsable expiry counts as expired.
        val expired = runCatching { Instant.parse(candidate.expiresAt).isBefore(Instant.now()) }
            .getOrDefault(true)
        if (expired) {
            clearPendingLogin()
            return null
        }
        pendingLogin = candidate
        return candidate
    }

    /**
     * Both copies are cleared together so a stale login cannot be reloaded from the store after
     * the in-memory copy is dropped.
     */
    private fun clearPendingLogin() {
        pendingLogin = null
        sessionStore.clearPendingLogin()
    }

    private companion object {
        /**
         * With 400 attempts at 1_500 ms each, polling lasts about 10 minutes. The last constant is
         * how many consecutive network failures it takes before OFFLINE is shown.
         */
        const val POLL_INTERVAL_MS = 1_500L
        const val MAX_POLL_ATTEMPTS = 400
        const val NETWORK_ERRORS_BEFORE_OFFLINE = 4
    }
}
