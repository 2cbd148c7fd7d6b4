/*
 * Checks when the session manager refreshes the access token and how a refused refresh surfaces.
 * The test writes sessions through its own SecureSessionStore on the same context, and the manager
 * reads them back, so both see one stored session. The TestBackend records each call as a pair of
 * path and body, and answers with the scripted status and JSON.
 */
package com.example.calorielens.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.network.AccountApiException
import com.example.calorielens.network.TestBackend
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSessionManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = SecureSessionStore(context)

    private fun session(token: String, expiresInSeconds: Long) = AccountSession(
        accessToken = token,
        accessExpiresAt = Instant.now().plusSeconds(expiresInSeconds).toString(),
        refreshToken = "refresh-$token",
        refreshExpiresAt = Instant.now().plusSeconds(86_400).toString(),
        user = AccountUser("user-1"),
    )

    @Test
    fun tokenIsRefreshedWithinTheExpiryMarginOrWhenForced() = runBlocking {
        // Every refresh gets the same one-hour "fresh" session, so the number of recorded calls
        // alone shows how many refreshes happened.
        val backend = TestBackend { _, _ -> 200 to Json.encodeToString(AccountSession.serializer(), session("fresh", 3_600)) }
        val manager = AccountSessionManager(context, backend.api)
        store.save(session("valid", 120))
        assertEquals("valid", manager.accessToken())
        assertEquals(0, backend.calls.size)
        // With 120 seconds left there is no refresh, but with 30 there is, so the refresh margin
        // lies between those two values.
        store.save(session("expiring", 30))
        assertEquals("fresh", manager.accessToken())
        assertEquals("/v1/auth/refresh" to """{"refresh_token":"refresh-expiring"}""", backend.calls.single())
        assertEquals("fresh", store.load()?.accessToken)
        // An expiry that cannot be parsed as an instant also triggers a refresh, and that is the
        // second recorded call.
        store.save(session("unreadable", 3_600).copy(accessExpiresAt = "soon"))
        manager.accessToken()
        store.save(session("valid", 3_600))
        // A 401 from another call makes the caller force a refresh of a token that still looks valid.
        assertEquals("fresh", manager.accessToken(forceRefresh = true))
        // There are three refreshes: one for the expiring token, one for the unreadable expiry and
        // one that was forced.
        assertEquals(3, backend.calls.size)
    }

    @Test
    fun rejectedRefreshReportsTheStatusAndErrorCode() {
        val backend = TestBackend { _, _ -> 401 to """{"error":"refresh_token_revoked"}""" }
        store.save(session("expired", -10))
        val error = assertThrows(AccountApiException::class.java) {
            runBlocking { AccountSessionManager(context, backend.api).refreshSession() }
        }
        assertEquals(401 to "refresh_token_revoked", error.status to error.errorCode)
    }
}
