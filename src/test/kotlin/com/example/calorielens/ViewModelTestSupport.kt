package com.example.calorielens

import android.app.Application
import android.os.Looper
import com.example.calorielens.account.AccountPhase
import com.example.calorielens.account.AccountSession
import com.example.calorielens.model.MealItem
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow
import org.robolectric.Shadows.shadowOf

/**
 * The view models run on viewModelScope (Robolectric's main looper) and do their IO on
 * Dispatchers.IO: this idles the main looper, without moving its clock, until the state meets [done].
 */
internal fun <T> StateFlow<T>.awaitState(timeoutMillis: Long = 20_000, done: (T) -> Boolean): T {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done(value)) return value
        check(System.currentTimeMillis() < deadline) { "State not reached: $value" }
        Thread.sleep(5)
    }
}

/** Moves the main looper's clock, so that delays (debounce, backoff, polls, retries) come due. */
internal fun advanceMainClock(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Signs in through the app's own test login; the session lands in the app's session store. */
internal fun signIn(app: Application): AccountViewModel = AccountViewModel(app).apply {
    state.awaitState { it.phase == AccountPhase.NEEDS_AUTH }
    startTestLogin()
    state.awaitState { it.phase == AccountPhase.AUTHENTICATED && !it.mlDataConsentLoading }
}

/** A signed-in SitoViewModel bound to the account, after the first diary, goal and habit syncs. */
internal fun boundSitoViewModel(app: Application): Pair<SitoViewModel, AccountSession> {
    val account = signIn(app)
    val session = account.state.value.session!!
    val model = SitoViewModel(app)
    model.state.awaitState { !it.isLoading }
    model.bindAccount(session.user.id, session.accessToken, account.deviceId(), restoredSession = false)
    model.state.awaitState { it.habitProfile != null && !it.isHabitsLoading }
    return model to session
}

/** A photo or voice note whose bytes carry the recognition stand-in's `food:` text (none: unrecognisable). */
internal fun captureFile(app: Application, name: String, food: String?): File =
    File(app.filesDir, name).apply { writeBytes(byteArrayOf(-1, -40) + (food?.let { "food: $it\n" } ?: "").toByteArray()) }

internal fun apple(weightG: Double = 150.0) =
    MealItem(name = "яблоко", estimatedWeightG = weightG, caloriesKcal = 0.52 * weightG, proteinG = 0.3, fatG = 0.2, carbsG = 14.0, confidence = 1.0)
