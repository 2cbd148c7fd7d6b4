/*
 * Tests AccountViewModel without any UI, using one Application context against the servers started
 * by StubServers before each test. Each test builds a model and waits on its state with awaitState
 * until a phase or field appears. It then compares the result with SecureSessionStore on the phone
 * and with AccountApi calls on the server. Some tests build a second model on the same context; it
 * plays a restarted process and must pick up what the first one left in storage. The property
 * sito.stub.accessTokenSeconds shortens token lifetimes and is cleared in a finally block.
 */
package com.example.calorielens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.account.AccountPhase
import com.example.calorielens.account.SecureSessionStore
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun startStandIns() = StubServers.start()

    @Test
    fun telegramLoginFinishesOnceTheAuthorizationIsConfirmed() {
        val model = AccountViewModel(app)
        // A login is started only after the model has settled in NEEDS_AUTH.
        model.state.awaitState { it.phase == AccountPhase.NEEDS_AUTH }
        model.startTelegramLogin()
        val url = model.state.awaitState { it.authorizationUrl != null }.authorizationUrl!!
        // After reporting that the authorization page was opened, the test confirms on the server.
        // It then moves the main clock 1,500 ms forward so work the model scheduled for later can
        // run.
        model.authorizationOpened()
        URL("$url?telegram_id=42&name=" + URLEncoder.encode("Аня", "UTF-8")).readText()
        advanceMainClock(1_500)
        val state = model.state.awaitState { it.phase == AccountPhase.PROFILE }
        // Comparing pairs checks, in one assertion, the user id derived from telegram_id 42 and
        // the name carried into the profile step.
        assertEquals("telegram-42" to "Аня", state.session?.user?.id to state.profileName)
    }

    @Test
    fun telegramLoginResumesAfterARestartAndEndsCancelledWhenRefused() {
        val first = AccountViewModel(app)
        first.state.awaitState { it.phase == AccountPhase.NEEDS_AUTH }
        first.startTelegramLogin()
        val url = first.state.awaitState { it.authorizationUrl != null }.authorizationUrl!!
        // deny=1 makes the server refuse the pending authorization; the first model is not touched
        // again after this.
        URL("$url?deny=1").readText()
        // A new process picks the stored challenge up and polls at once.
        AccountViewModel(app).state.awaitState { it.phase == AccountPhase.CANCELLED }
        // A cancelled login must also remove the pending login from storage.
        assertNull(SecureSessionStore(app).loadPendingLogin())
    }

    @Test
    fun testLoginSignsInWithoutMlConsentYet() {
        val state = signIn(app).state.value
        // The session held in memory must equal the one persisted by the store.
        assertEquals(state.session, SecureSessionStore(app).load())
        // The backend has no consent yet (404): that is no error, and nothing is granted.
        assertNull(state.mlDataConsentError)
        assertFalse(state.mlDataConsent.futureMaterials)
    }

    @Test
    fun restoredSessionIsRefreshedNearExpiryAndDroppedWhenTheServerRefusesIt() {
        System.setProperty("sito.stub.accessTokenSeconds", "30")
        try {
            val first = signIn(app).state.value.session!!
            // The second model restores the session from storage. The changed access token shows
            // that, with 30-second tokens, the restore went through a refresh.
            val restored = AccountViewModel(app).state.awaitState { it.sessionRestored && !it.mlDataConsentLoading }
            assertEquals(AccountPhase.AUTHENTICATED, restored.phase)
            assertNotEquals(first.accessToken, restored.session!!.accessToken)
            // Logging out directly through AccountApi revokes the session without the model
            // knowing.
            runBlocking { AccountApi().logout(restored.session!!.accessToken) }
            // The refresh of a revoked session answers 401: the stored session goes.
            AccountViewModel(app).state.awaitState { it.phase == AccountPhase.NEEDS_AUTH }
            assertNull(SecureSessionStore(app).load())
        } finally {
            System.clearProperty("sito.stub.accessTokenSeconds")
        }
    }

    @Test
    fun finishedProfileSendsTheTrimmedName() {
        val model = signIn(app)
        // Spaces at both ends must be dropped before sending. The test waits for a non-null
        // displayName, which means the server round trip has finished.
        model.updateProfileName("  Аня Петрова  ")
        model.finishProfile(skipUpdate = false)
        val state = model.state.awaitState { it.session?.user?.displayName != null }
        assertEquals("Аня Петрова", state.session!!.user.displayName)
        assertEquals("Аня Петрова", SecureSessionStore(app).load()!!.user.displayName)
    }

    @Test
    fun mlDataConsentIsSavedToTheAccount() {
        val model = signIn(app)
        model.saveMlDataConsent(futureMaterials = true, existingMaterials = true)
        // The test waits for both the flag being set and saving being finished, then reads the
        // consent back from the server.
        model.state.awaitState { it.mlDataConsent.existingMaterials && !it.mlDataConsentSaving }
        val saved = runBlocking { AccountApi().getMlDataConsent(model.state.value.session!!.accessToken) }
        assertTrue(saved.futureMaterials && saved.existingMaterials)
    }

    @Test
    fun logoutClearsTheSessionOnceTheServerConfirms() {
        val model = signIn(app)
        var confirmed = false
        // The callback must have run by the time the phase is NEEDS_AUTH.
        model.logout { confirmed = true }
        model.state.awaitState { it.phase == AccountPhase.NEEDS_AUTH }
        assertTrue(confirmed)
        assertNull(SecureSessionStore(app).load())
    }

    @Test
    fun refusedLogoutKeepsTheSessionOnThePhone() {
        val model = signIn(app)
        val session = model.state.value.session!!
        // Revoking the session first makes the model's own logout call fail.
        runBlocking { AccountApi().logout(session.accessToken) }
        model.logout()
        val state = model.state.awaitState { it.errorMessage != null }
        // A failed logout must leave the phase AUTHENTICATED with busy cleared, and the stored
        // session equal to the one before.
        assertEquals(AccountPhase.AUTHENTICATED to false, state.phase to state.busy)
        assertEquals(session, SecureSessionStore(app).load())
    }

    @Test
    fun deletedAccountSignsOutAndCannotBeRefreshed() {
        val model = signIn(app)
        val session = model.state.value.session!!
        model.deleteAccount()
        model.state.awaitState { it.phase == AccountPhase.NEEDS_AUTH }
        assertNull(SecureSessionStore(app).load())
        // After deletion, even the refresh token is refused with status 401.
        val refused = assertThrows(AccountApiException::class.java) { runBlocking { AccountApi().refresh(session.refreshToken) } }
        assertEquals(401, refused.status)
    }
}
