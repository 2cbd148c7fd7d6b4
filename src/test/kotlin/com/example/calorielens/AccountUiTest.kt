/*
 * Robolectric UI tests that drive MainActivity through the account flows by tapping visible
 * labels. Each test then checks the screen, the session stored on the phone, or the server reached
 * through AccountApi with the session's access token. FreshAppStatics has rule order 0, so it
 * wraps the compose rule and applies before MainActivity launches. The stored session is read
 * through a new SecureSessionStore on each access, so checks see what the app has written up to
 * that moment.
 */
package com.example.calorielens

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.example.calorielens.account.ML_DATA_CONSENT_VERSION
import com.example.calorielens.account.SecureSessionStore
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/** Sign-in, the account's consent, logout and deletion, as a user does them in the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class AccountUiTest {
    /**
     * Order 0 makes this the outer rule: it starts before the activity rule and finishes after it.
     */
    @get:Rule(order = 0) val fresh = FreshAppStatics()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, not a stored value: each read builds a new store on the current activity.
     */
    private val sessions get() = SecureSessionStore(rule.activity)

    @Test
    fun telegramSignInAsksForTheProfileName() {
        StubServers.start()
        rule.tap("Войти через Telegram")
        rule.waitForText("Проверяю вход")
        // Telegram (the stand-in) confirms the sign-in the app opened in the browser.
        val opened = shadowOf(rule.activity).nextStartedActivity
        // Reading the opened URL with a telegram_id parameter confirms the sign-in on the server.
        // Only after that does the test tap the button that makes the app check.
        URL("${opened.data}?telegram_id=7001").readText()
        rule.tap("Я подтвердил вход")
        rule.waitForText("Как тебя называть?")
        rule.type("Имя", "Анна")
        rule.tap("Продолжить")
        rule.tap("Ты")
        rule.waitForText("Анна")
        // The chosen name must reach the stored session, not only the screen.
        assertEquals("Анна", sessions.load()!!.user.displayName)
    }

    @Test
    fun testSignInOpensToday() {
        rule.signInForTest()
        rule.waitForText("Здесь пока тихо — и это нормально.")
        rule.waitForText("Рассчитать ориентир")
    }

    @Test
    fun consentToUseNewMaterialsIsSaved() {
        rule.signInForTest()
        rule.tap("Ты")
        rule.tap("Данные и приватность")
        rule.waitForText("Новые фото и голос")
        // The first toggleable node on the privacy screen is taken to be the new-materials switch.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        val token = sessions.load()!!.accessToken
        // Saving is asynchronous, so the test polls the server. runCatching and getOrNull turn a
        // failed call into "not saved yet" rather than a test error.
        rule.waitFor("Consent not saved") { runCatching { runBlocking { AccountApi().getMlDataConsent(token) } }.getOrNull()?.futureMaterials == true }
        rule.tap("Текст согласия")
        // This is a substring match because the version appears inside a longer line of text.
        rule.waitForText("Версия $ML_DATA_CONSENT_VERSION", substring = true)
        rule.tap("Закрыть")
        rule.waitForNoText("Закрыть")
    }

    // With 3-second access tokens the diary sync refreshes the sign-in's token, which then expires.
    @Test
    fun logoutAfterTheTokenIsRefreshedReturnsToTheGateAndClearsThePhone() {
        System.setProperty("sito.stub.accessTokenSeconds", "3")
        try {
            rule.signInForTest()
            val signedIn = sessions.load()!!
            rule.addManualMeal("Яблоко")
            // The test first waits for a refresh to replace the sign-in token, then waits for that
            // first token's expiry to pass. Logout therefore runs only after the original token is
            // dead.
            rule.waitFor("Token not refreshed") { sessions.load()!!.accessToken != signedIn.accessToken }
            rule.waitFor("Token still valid") { Instant.now().isAfter(Instant.parse(signedIn.accessExpiresAt)) }
            rule.tap("Ты")
            rule.tap("Данные и приватность")
            rule.tap("Выйти из аккаунта")
            rule.tap("Выйти")
            rule.waitForText("Войти через Telegram")
            assertNull(sessions.load())
            // Logout must also empty the meal records held in the app state, not just remove the
            // stored session.
            rule.waitFor("Meals left on the phone") { rule.sito().state.value.store.records.isEmpty() }
        } finally {
            System.clearProperty("sito.stub.accessTokenSeconds")
        }
    }

    @Test
    fun deletedAccountIsGoneFromTheServer() {
        rule.signInForTest()
        val token = sessions.load()!!.accessToken
        rule.tap("Ты")
        rule.tap("Данные и приватность")
        rule.tap("Удалить аккаунт")
        rule.tap("Продолжить")
        rule.tap("Удалить навсегда")
        rule.waitForText("Войти через Telegram")
        // The token issued before deletion must now be refused with status 401. runCatching
        // captures the exception so it can be checked.
        val refused = runCatching { runBlocking { AccountApi().getMlDataConsent(token) } }.exceptionOrNull()
        assertTrue(refused is AccountApiException && refused.status == 401)
    }
}
