/*
 * Renders the data and privacy settings from plain values and reports every action through
 * callbacks; the only state it holds is which confirmation dialog is open. The account, diary
 * counts and recognition consent are stacked in one scrolling column. Each consent switch sends
 * the full pair of flags (future, existing) to onMlDataConsentChanged. Logout and deletion buttons
 * only set the local confirmation step; a dialog drawn after the column reads that step, and
 * onLogout or onDeleteAccount is called only from the last confirm. MlDataConsentDialog is a
 * separate dialog showing the consent text with its version constant.
 */
package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.calorielens.account.ML_DATA_CONSENT_VERSION

/**
 * Account deletion has two separate confirmation states, while logout has one.
 */
private enum class AccountConfirmation {
    LOGOUT,
    DELETE_STEP_ONE,
    DELETE_STEP_TWO
}

// Data and privacy screen: the account, what the diary holds, the consents to use photos and voice
// for better recognition, and logout and account deletion, each behind its confirmation.
@Composable
fun DataPrivacyExperience(
    accountName: String?,
    username: String?,
    mealCount: Int,
    photoCount: Int,
    voiceCount: Int,
    accountActionInProgress: Boolean,
    accountActionError: String?,
    mlDataConsentFuture: Boolean,
    mlDataConsentExisting: Boolean,
    mlDataConsentReviewRequired: Boolean,
    isMlDataConsentLoading: Boolean,
    isMlDataConsentSaving: Boolean,
    mlDataConsentError: String?,
    onMlDataConsentChanged: (Boolean, Boolean) -> Unit,
    onOpenMlDataConsent: () -> Unit,
    onClose: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    // Null means no dialog is open. It uses remember rather than rememberSaveable, so an open
    // dialog is dropped if the activity is recreated.
    var confirmation by remember { mutableStateOf<AccountConfirmation?>(null) }
    // The background comes before the bar paddings so the paper colour fills behind the system
    // bars. The padding comes after verticalScroll, so it lies inside the scrolled content and
    // scrolls along with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(sitoPaper)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SitoIconButton(SitoGlyph.Back, onClose)
            Text("Данные и приватность", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineMedium)
        }

        DataSectionTitle("Аккаунт")
        // A null or blank name both show "Без имени".
        Text(accountName?.takeIf { it.isNotBlank() } ?: "Без имени", style = MaterialTheme.typography.titleLarge)
        // The username line is left out entirely when it is null or blank, and an "@" is put in
        // front otherwise.
        username?.takeIf { it.isNotBlank() }?.let {
            Text("@$it", color = sitoSoft, style = MaterialTheme.typography.bodyMedium)
        }

        DataSectionTitle("В дневнике")
        // Each DataCount takes weight 1f, so the three tiles split the row width evenly, minus the
        // two 8 dp gaps.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DataCount("Приёмы", mealCount)
            DataCount("Фото", photoCount)
            DataCount("Голос", voiceCount)
        }

        DataSectionTitle("Улучшение распознавания")
        Text(
            "Можно разрешить использовать фото и голос, чтобы Sito точнее узнавал блюда. Выбор можно изменить в любой момент.",
            color = sitoSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
        // This note sits above the switches and is independent of loading, so it shows even while
        // the choice is still loading.
        if (mlDataConsentReviewRequired) {
            Text(
                "Условия согласия обновились. Проверь свой выбор.",
                Modifier.padding(top = 8.dp),
                color = sitoBronze,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // While loading, a spinner replaces both switches, so neither can be toggled before the
        // stored choice arrives. While saving, the switches stay visible but disabled.
        if (isMlDataConsentLoading) {
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), color = sitoInk, strokeWidth = 2.dp)
                Text("Загружаю выбор…", Modifier.padding(start = 10.dp), color = sitoSoft, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // Existing materials can only be shared together with future ones; turning future
            // materials off withdraws both.
            ConsentSwitch("Новые фото и голос", mlDataConsentFuture, enabled = !isMlDataConsentSaving) {
                // Sends the new future value together with the current existing value. For
                // example, with (true, true), turning this switch off sends (false, true); what
                // happens to existing after that is left to the callback.
                onMlDataConsentChanged(it, mlDataConsentExisting)
            }
            // Disabled whenever future is off or a save is running. Turning it off with future on
            // sends (true, false).
            ConsentSwitch(
                "Уже сохранённые фото и голос",
                mlDataConsentExisting,
                enabled = !isMlDataConsentSaving && mlDataConsentFuture,
            ) { onMlDataConsentChanged(mlDataConsentFuture, it) }
        }
        // Shown under the consent controls in both the loading and loaded layouts.
        mlDataConsentError?.let { Text(it, Modifier.padding(top = 6.dp), color = sitoCoral, style = MaterialTheme.typography.bodySmall) }
        TextButton(onClick = onOpenMlDataConsent) {
            Text("Текст согласия", color = sitoSoft, textDecoration = TextDecoration.Underline)
        }

        HorizontalDivider(Modifier.padding(top = 12.dp, bottom = 16.dp), color = sitoLine)
        // The error sits above the logout and delete buttons and is shown only while it is
        // non-null.
        accountActionError?.let { Text(it, Modifier.padding(bottom = 10.dp), color = sitoCoral, style = MaterialTheme.typography.bodySmall) }
        // Both account buttons are disabled while an action runs, so no new confirmation can be
        // opened until it finishes.
        SitoButton(
            "Выйти из аккаунта",
            { confirmation = AccountConfirmation.LOGOUT },
            primary = false,
            enabled = !accountActionInProgress,
        )
        // Only opens step one; deletion itself waits for the second dialog.
        TextButton(
            onClick = { confirmation = AccountConfirmation.DELETE_STEP_ONE },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            enabled = !accountActionInProgress,
        ) { Text("Удалить аккаунт", color = sitoCoral, fontWeight = FontWeight.SemiBold) }
        // Centred under the buttons and shown only while accountActionInProgress is true.
        if (accountActionInProgress) {
            CircularProgressIndicator(
                Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp).size(20.dp),
                color = sitoInk,
                strokeWidth = 2.dp,
            )
        }
    }

    // Deletion goes through two confirmations before onDeleteAccount; logout through one.
    confirmation?.let { step ->
        val (title, text, action) = when (step) {
            // Each step maps to a title, body and confirm label, destructured into three values.
            AccountConfirmation.LOGOUT -> Triple(
                "Выйти из аккаунта?",
                "Дневник останется в аккаунте, а записи на этом телефоне будут убраны.",
                "Выйти",
            )
            AccountConfirmation.DELETE_STEP_ONE -> Triple(
                "Удалить аккаунт?",
                "Удалятся дневник, фото, голос, цель и привычки — на телефоне и на сервере.",
                "Продолжить",
            )
            AccountConfirmation.DELETE_STEP_TWO -> Triple(
                "Удалить навсегда?",
                "Это нельзя отменить. Восстановить записи будет невозможно.",
                "Удалить навсегда",
            )
        }
        // The confirm handler clears the step first and then may set DELETE_STEP_TWO. If the order
        // were reversed, the second deletion step would be cleared immediately. Dismissing,
        // whether by tapping outside or by "Отмена", clears the step at any stage, so cancelling
        // at step two means starting again from step one. The confirm label is ink-coloured for
        // logout and coral for both delete steps.
        AlertDialog(
            onDismissRequest = { confirmation = null },
            containerColor = sitoPaper,
            title = { Text(title) },
            text = { Text(text, color = sitoSoft) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmation = null
                        when (step) {
                            AccountConfirmation.LOGOUT -> onLogout()
                            AccountConfirmation.DELETE_STEP_ONE -> confirmation = AccountConfirmation.DELETE_STEP_TWO
                            AccountConfirmation.DELETE_STEP_TWO -> onDeleteAccount()
                        }
                    },
                ) { Text(action, color = if (step == AccountConfirmation.LOGOUT) sitoInk else sitoCoral) }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = null }) { Text("Отмена", color = sitoSoft) }
            },
        )
    }
}

// The text behind "Текст согласия": the consent's version and what each of its two switches allows.
@Composable
fun MlDataConsentDialog(onClose: () -> Unit) {
    // Both dismissing and "Закрыть" call onClose; the dialog keeps no state of its own, so the
    // caller decides whether it is shown.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = sitoPaper,
        title = { Text("Текст согласия") },
        text = {
            Text(
                "Версия $ML_DATA_CONSENT_VERSION.\n\n" +
                    "«Новые фото и голос» разрешает использовать фото и голос новых приёмов, чтобы Sito точнее узнавал блюда. " +
                    "«Уже сохранённые фото и голос» разрешает то же для фото и голоса, уже сохранённых в дневнике. " +
                    "Выбор можно изменить в любой момент.",
                color = sitoSoft,
            )
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть", color = sitoInk) } },
    )
}

/**
 * The 24 dp top padding is what separates one section from the next in the column.
 */
@Composable
private fun DataSectionTitle(text: String) {
    Text(text, Modifier.padding(top = 24.dp, bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
}

/**
 * The RowScope receiver is what allows weight(1f), so this can only be placed inside a Row. The
 * tile background is ink at 5% alpha.
 */
@Composable
private fun RowScope.DataCount(label: String, count: Int) {
    Column(
        Modifier
            .weight(1f)
            .background(sitoInk.copy(alpha = .05f), RoundedCornerShape(8.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The count is formatted with spacedNumber before display.
        Text(count.spacedNumber(), style = MaterialTheme.typography.titleLarge)
        Text(label, color = sitoSoft, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The label takes all the leftover width, which pushes the switch to the end of the row. The
 * Switch shows only the checked value passed in, so it stays unchanged until the caller feeds back
 * a new value, and onChange receives the requested new state.
 */
@Composable
private fun ConsentSwitch(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = sitoInk),
        )
    }
}
