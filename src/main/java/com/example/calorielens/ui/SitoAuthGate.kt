/*
 * Shows the sign-in screen that matches the account's current phase and draws nothing once the
 * account is authenticated. The view model's state is collected with the lifecycle, its phase is
 * turned into a stage by authStage, and content gives that stage's texts. The buttons call back
 * into AccountViewModel, and the primary action depends on the stage. When the state carries an
 * authorization URL, the screen launches it in Telegram right away and then reports back through
 * authorizationOpened, so the view model can move on from opening Telegram.
 */
package com.example.calorielens.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.calorielens.AccountViewModel
import com.example.calorielens.BuildConfig
import com.example.calorielens.account.AccountPhase

/**
 * Dialog text; cancel defaults to null when no cancel label is given.
 */
private data class AuthContent(
    val title: String,
    val body: String,
    val primary: String,
    val cancel: String? = null
)

// The sign-in stage that stands for an account phase; none once the account is signed in.
private fun AccountPhase.authStage(): TelegramAuthStage? = when (this) {
    AccountPhase.LOADING -> TelegramAuthStage.RESTORING
    AccountPhase.NEEDS_AUTH -> TelegramAuthStage.WELCOME
    AccountPhase.OPENING_TELEGRAM -> TelegramAuthStage.OPENING_TELEGRAM
    AccountPhase.VERIFYING -> TelegramAuthStage.VERIFYING
    AccountPhase.PROFILE -> TelegramAuthStage.PROFILE
    AccountPhase.CANCELLED -> TelegramAuthStage.CANCELLED
    AccountPhase.ERROR -> TelegramAuthStage.ERROR
    AccountPhase.OFFLINE -> TelegramAuthStage.OFFLINE
    AccountPhase.AUTHENTICATED -> null
}

/**
 * Gives every stage a title, body and primary label. RESTORING and MIGRATING share the same
 * waiting text. Only OPENING_TELEGRAM, VERIFYING and PROFILE get a cancel label, so these are the
 * only stages that draw a second button.
 */
private fun TelegramAuthStage.content(): AuthContent = when (this) {
    TelegramAuthStage.WELCOME -> AuthContent(
        "Sito",
        "Дневник питания по фото, голосу и штрихкоду. Войди через Telegram, чтобы дневник хранился в облаке.",
        "Войти через Telegram",
    )
    TelegramAuthStage.OPENING_TELEGRAM ->
        AuthContent("Открываю Telegram", "Подтверди вход в Telegram и вернись в Sito.", "Открыть Telegram", "Отмена")
    TelegramAuthStage.VERIFYING ->
        AuthContent("Проверяю вход", "Жду подтверждения от Telegram.", "Я подтвердил вход", "Отмена")
    TelegramAuthStage.PROFILE ->
        AuthContent("Как тебя называть?", "Имя видно только тебе, его можно не указывать.", "Продолжить", "Пропустить")
    TelegramAuthStage.CANCELLED -> AuthContent("Вход отменён", "Telegram не подтвердил вход.", "Попробовать снова")
    TelegramAuthStage.ERROR -> AuthContent("Не получилось войти", "Попробуй ещё раз чуть позже.", "Попробовать снова")
    TelegramAuthStage.OFFLINE -> AuthContent("Нет связи", "Проверь интернет и попробуй снова.", "Повторить")
    TelegramAuthStage.RESTORING, TelegramAuthStage.MIGRATING -> AuthContent("Sito", "Восстанавливаю вход…", "Подожди…")
}

/**
 * The sign-in gate shown while there is no session: one stage of the Telegram sign-in at a time,
 * and the test sign-in where the build allows it.
 */
@Composable
fun SitoAuthGate(account: AccountViewModel) {
    val state by account.state.collectAsStateWithLifecycle()
    // The early return leaves the composable empty for AUTHENTICATED, because authStage gives null
    // only for that phase.
    val stage = state.phase.authStage() ?: return
    val context = LocalContext.current
    val url = state.authorizationUrl
    // Does nothing while the URL is null. Otherwise it starts an ACTION_VIEW intent for the URL
    // and then calls authorizationOpened. The LaunchedEffect below is keyed on the URL, so it runs
    // on first composition and again only when the URL changes, not on every recomposition.
    val openTelegram = {
        if (url != null) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            account.authorizationOpened()
        }
    }
    // Telegram opens as soon as the server hands out the authorization URL.
    LaunchedEffect(url) { openTelegram() }
    val content = stage.content()
    // These are the stages where sign-in starts over: their primary button falls through to
    // startTelegramLogin, and the test sign-in button is shown only for them.
    val restart = stage == TelegramAuthStage.WELCOME || stage == TelegramAuthStage.CANCELLED ||
        stage == TelegramAuthStage.ERROR || stage == TelegramAuthStage.OFFLINE
    Column(
        Modifier.fillMaxSize().background(sitoPaper).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        SitoBrandMark(Modifier.size(56.dp))
        Text(content.title, style = MaterialTheme.typography.headlineLarge)
        Text(content.body, style = MaterialTheme.typography.bodyLarge, color = sitoSoft)
        if (stage == TelegramAuthStage.PROFILE) {
            OutlinedTextField(
                value = state.profileName,
                onValueChange = account::updateProfileName,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя") },
                singleLine = true,
            )
        }
        // The primary action follows the stage. OPENING_TELEGRAM relaunches the same URL,
        // VERIFYING reports a manual "confirmed" with true, and PROFILE saves the typed name. The
        // button is disabled while restoring or migrating, and in OPENING_TELEGRAM until the URL
        // exists; for example, with the URL still null the "Открыть Telegram" button stays greyed
        // out.
        SitoButton(
            content.primary,
            onClick = when (stage) {
                TelegramAuthStage.OPENING_TELEGRAM -> openTelegram
                // The outer braces are the when branch and the inner braces are the lambda it
                // yields, so the call runs on click and not during composition.
                TelegramAuthStage.VERIFYING -> { { account.telegramAuthorizationReturned(true) } }
                TelegramAuthStage.PROFILE -> { { account.finishProfile(skipUpdate = false) } }
                else -> account::startTelegramLogin
            },
            enabled = stage != TelegramAuthStage.RESTORING && stage != TelegramAuthStage.MIGRATING &&
                (stage != TelegramAuthStage.OPENING_TELEGRAM || url != null),
        )
        // On PROFILE the second button skips saving the name (skipUpdate = true); in the other
        // stages that have a cancel label it calls cancelLogin.
        content.cancel?.let { cancel ->
            SitoButton(
                cancel,
                onClick = if (stage == TelegramAuthStage.PROFILE) { { account.finishProfile(skipUpdate = true) } } else account::cancelLogin,
                primary = false,
            )
        }
        // Needs both a restart stage and the build flag, so a build with the flag off never shows
        // test sign-in.
        if (restart && BuildConfig.BACKEND_ENABLE_TEST_AUTH) {
            SitoButton("Тестовый вход", account::startTestLogin, primary = false)
        }
    }
}
