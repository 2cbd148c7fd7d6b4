/*
 * Hands out a current access token, and refreshes the stored session through the API when the
 * token expires within a minute or its expiry cannot be parsed. Both entry points load, check and
 * save under one mutex, so a caller waiting on the lock sees the session saved by the caller
 * before it.
 */
package com.example.calorielens.account

import android.content.Context
import com.example.calorielens.network.AccountApi
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountSessionManager(
    context: Context,
    private val api: AccountApi = AccountApi(),
) {
    private val store = SecureSessionStore(context.applicationContext)

    /**
     * forceRefresh skips the expiry check. With no stored session, checkNotNull throws
     * IllegalStateException.
     */
    suspend fun accessToken(forceRefresh: Boolean = false): String {
        refreshMutex.withLock {
            val session = checkNotNull(store.load()) { "Account session is missing" }
            val expiresAt = runCatching { Instant.parse(session.accessExpiresAt) }.getOrNull()
            // Example: expiry at 12:00:30 with now at 12:00:00 falls inside the 60-second margin,
            // so the token is refreshed.
            if (!forceRefresh && expiresAt != null && expiresAt.isAfter(Instant.now().plusSeconds(REFRESH_MARGIN_SECONDS))) {
                return session.accessToken
            }
            val refreshed = api.refresh(session.refreshToken)
            store.save(refreshed)
            return refreshed.accessToken
        }
    }

    /**
     * Same check as accessToken but without a force option, and it returns the whole session so
     * callers also get the user.
     */
    suspend fun refreshSession(): AccountSession {
        refreshMutex.withLock {
            val session = checkNotNull(store.load()) { "Account session is missing" }
            val expiresAt = runCatching { Instant.parse(session.accessExpiresAt) }.getOrNull()
            if (expiresAt != null && expiresAt.isAfter(Instant.now().plusSeconds(REFRESH_MARGIN_SECONDS))) return session
            val refreshed = api.refresh(session.refreshToken)
            store.save(refreshed)
            return refreshed
        }
    }

    private companion object {
        const val REFRESH_MARGIN_SECONDS = 60L
        /**
         * Because it lives in the companion, every manager instance shares this one lock.
         */
        val refreshMutex = Mutex()
    }
}
