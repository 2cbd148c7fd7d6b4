/*
 * Covers settings-side flows through the running activity: computing a goal from Today, deleting a
 * habit and switching learning off, and confirming that the diary moves here from another phone.
 * Results are checked on screen and also against the account server. The server checks go through
 * AccountApi with the token held by SecureSessionStore. Each one is polled until the asynchronous
 * sync has reached the server.
 */
package com.example.calorielens

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.example.calorielens.account.SecureSessionStore
import com.example.calorielens.network.AccountApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/** The goal, the habits' learning and the diary moving to this phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsUiTest {
    @get:Rule(order = 0) val fresh = FreshAppStatics()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use builds a store on the current activity rather than one captured before
     * launch.
     */
    private val sessions get() = SecureSessionStore(rule.activity)

    @Test
    fun goalIsSetFromToday() {
        rule.signInForTest()
        rule.tap("Рассчитать ориентир")
        rule.type("Вес, кг", "80")
        rule.tap("Сохранить ориентир")
        rule.waitForText("Дневной ориентир обновлён")
        // An exact comparison: the typed 80 must reach the stored profile unchanged.
        assertEquals(80.0, rule.sito().state.value.store.goalProfile!!.currentWeightKg, 0.0)
        rule.tap("Сегодня")
        rule.waitForNoText("Пока без ориентира")
    }

    @Test
    fun habitIsDeletedAndLearningSwitchedOff() {
        rule.signInForTest()
        val token = sessions.load()!!.accessToken
        // The override is saved straight to the server, so the Привычки screen holds one entry for
        // "Удалить" to remove.
        runBlocking { AccountApi().saveHabitOverride(token, "food:кофе", "молоко", "овсяное") }
        rule.tap("Ты")
        rule.tap("Привычки")
        rule.tap("Удалить")
        rule.onNode(isToggleable()).performClick()
        rule.waitForText("Sito не запоминает новое")
        // The queued changes go out with the next habit sync, whose retry comes after 30 s.
        rule.waitFor("Habits not sent") {
            // Each poll moves the main clock on 5 s, so the 30 s retry comes due after about six
            // polls.
            advanceMainClock(5_000)
            runBlocking { AccountApi().habitProfile(token) }.let { !it.learningEnabled && it.explicit.isEmpty() }
        }
    }

    @Test
    fun diaryHeldByAnotherPhoneMovesHereOnceConfirmed() {
        StubServers.start()
        val deviceId = sessions.deviceId()
        runBlocking {
            // Another device claims the writer role before this phone signs in, so sign-in meets a
            // diary held elsewhere.
            val session = AccountApi().startTestSession(deviceId).requireSession()
            AccountApi().claimDiaryWriter(session.accessToken, "other-phone")
        }
        rule.signInForTest()
        rule.tap("Сделать основным")
        // The dialog closing means the transfer was confirmed.
        rule.waitForNoText("Сделать этот телефон основным?")
        val token = sessions.load()!!.accessToken
        rule.waitFor("Diary still on the other phone") {
            // Polled until a claim for this phone's own device id goes through; an exception from
            // the claim counts as not yet.
            runCatching { runBlocking { AccountApi().claimDiaryWriter(token, deviceId) } }.isSuccess
        }
    }
}
