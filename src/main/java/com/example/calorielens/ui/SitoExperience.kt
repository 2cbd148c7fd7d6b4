/*
 * Collects the view model's state and keeps local navigation and overlay state (current screen,
 * selected record, return targets, open overlays, notice text, transfer-prompt dismissal) in
 * remembered holders. A system back handler unwinds that state one step at a time, overlays first
 * and then screens. Effects copy error messages into a timed notice and reset the transfer-prompt
 * flag. Everything is then handed, holders included, to SitoExperienceContent inside SitoTheme, so
 * both layers share one source of truth.
 */
package com.example.calorielens.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.calorielens.SitoViewModel
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.bugreport.BugReportDraft
import com.example.calorielens.bugreport.BugReportReceipt
import com.example.calorielens.update.AppUpdateState
import com.example.calorielens.update.FirmwareUpdateState
import kotlinx.coroutines.delay

/**
 * Integration shell for the Android experience. [SitoViewModel] is the
 * behavior source; this layer renders the screen system and routes to the
 * capture/device/data-transfer flows.
 */
@Composable
fun SitoExperience(
    viewModel: SitoViewModel,
    bleState: BleConnectionState = BleConnectionState.Idle,
    accountDisplayName: String? = null,
    accountUsername: String? = null,
    isAccountActionInProgress: Boolean = false,
    accountActionError: String? = null,
    mlDataConsentFuture: Boolean = false,
    mlDataConsentExisting: Boolean = false,
    mlDataConsentReviewRequired: Boolean = false,
    isMlDataConsentLoading: Boolean = false,
    isMlDataConsentSaving: Boolean = false,
    mlDataConsentError: String? = null,
    onMlDataConsentChanged: (Boolean, Boolean) -> Unit = { _, _ -> },
    onOpenMlDataConsent: () -> Unit = {},
    onConnectPendant: () -> Unit = {},
    onDisconnectPendant: () -> Unit = {},
    onForgetPendant: () -> Unit = {},
    appUpdateState: AppUpdateState = AppUpdateState.Idle,
    onCheckAppUpdate: () -> Unit = {},
    firmwareUpdateState: FirmwareUpdateState = FirmwareUpdateState.Idle,
    onCheckFirmwareUpdate: () -> Unit = {},
    bugReportingEnabled: Boolean = false,
    bugReportDiagnostics: Map<String, String> = emptyMap(),
    onSubmitBugReport: suspend (BugReportDraft) -> BugReportReceipt = {
        error("Bug reporting is not configured")
    },
    onLogout: () -> Unit = {},
    onDeleteAccount: () -> Unit = {},
) {
    // SitoExperienceContent reads and writes these through their holders.
    val uiStateHolder = viewModel.state.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // The remembered values persist across recompositions, but plain remember does not keep them
    // across configuration changes, so navigation restarts at TODAY then.
    val screenState = remember { mutableStateOf(ExperienceScreen.TODAY) }
    var screen by screenState
    val selectedIdState = remember { mutableStateOf<String?>(null) }
    var selectedId by selectedIdState
    val detailReturnState = remember { mutableStateOf(ExperienceScreen.TODAY) }
    var detailReturn by detailReturnState
    // Default return targets: a detail screen falls back to TODAY and the device screen falls back
    // to YOU until the content layer sets other values.
    val deviceReturnState = remember { mutableStateOf(ExperienceScreen.YOU) }
    var deviceReturn by deviceReturnState
    val addOpenState = remember { mutableStateOf(false) }
    var addOpen by addOpenState
    val manualCameraOpenState = remember { mutableStateOf(false) }
    var manualCameraOpen by manualCameraOpenState
    val productsCameraOpenState = remember { mutableStateOf(false) }
    var productsCameraOpen by productsCameraOpenState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val transferPromptDismissedState = remember { mutableStateOf(false) }
    var transferPromptDismissed by transferPromptDismissedState

    // This is null when nothing is selected or when no record has the id, for example after the
    // selected record has left the store.
    val selected = uiState.store.records.firstOrNull { it.id == selectedId }
    // This is false only on TODAY with no overlay open; back is then left to the system.
    val insideFlow = addOpen || manualCameraOpen || productsCameraOpen || screen != ExperienceScreen.TODAY

    // The when checks overlays in a fixed order (add, manual camera, products camera), so a single
    // back press closes only the first open overlay.
    BackHandler(insideFlow) {
        when {
            addOpen -> addOpen = false
            manualCameraOpen -> manualCameraOpen = false
            productsCameraOpen -> productsCameraOpen = false
            // GOAL, HABITS, DATA and MY_PRODUCTS are sub-screens of YOU and always go back to it.
            screen == ExperienceScreen.GOAL ||
                screen == ExperienceScreen.HABITS ||
                screen == ExperienceScreen.DATA ||
                screen == ExperienceScreen.MY_PRODUCTS -> screen = ExperienceScreen.YOU
            // DEVICE and DETAIL go back to the screen stored when they were opened, which may be
            // something other than the default.
            screen == ExperienceScreen.DEVICE -> screen = deviceReturn
            screen == ExperienceScreen.DETAIL -> screen = detailReturn
            // The else branch also sends any other screen to TODAY.
            screen == ExperienceScreen.DIARY || screen == ExperienceScreen.YOU -> screen = ExperienceScreen.TODAY
            else -> screen = ExperienceScreen.TODAY
        }
    }

    // The effect is keyed on the notice text, so a new notice cancels the old timer and starts a
    // new one.
    LaunchedEffect(notice) {
        // A null notice ends the effect at once, so no timer runs.
        val current = notice ?: return@LaunchedEffect
        delay(3_200L)
        // The notice is cleared only if it still holds the same text. For example, "A" set at 0 ms
        // is cleared at 3200 ms.
        if (notice == current) notice = null
    }

    // Keyed on the message text, so a repeat of an identical message does not show again. A null
    // message leaves the current notice as it is.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { notice = it }
    }

    LaunchedEffect(uiState.habitsError) {
        uiState.habitsError?.let { notice = it }
    }

    // When a transfer is no longer required, the dismissal is reset so the prompt shows again next
    // time. This also runs on first composition.
    LaunchedEffect(uiState.diaryTransferRequired) {
        if (!uiState.diaryTransferRequired) transferPromptDismissed = false
    }

    SitoTheme {
        // The arguments are passed by position, so their order must match SitoExperienceContent's
        // parameter list. The value it returns is then invoked.
        SitoExperienceContent(
            bleState, viewModel, selected, onConnectPendant, onDisconnectPendant,
            onForgetPendant, appUpdateState, onCheckAppUpdate, firmwareUpdateState,
            onCheckFirmwareUpdate, bugReportingEnabled, onSubmitBugReport, screenState,
            uiStateHolder, selectedIdState, detailReturnState, deviceReturnState, addOpenState, noticeState,
            accountDisplayName, accountUsername, isAccountActionInProgress, accountActionError,
            mlDataConsentFuture, mlDataConsentExisting, mlDataConsentReviewRequired,
            isMlDataConsentLoading, isMlDataConsentSaving, mlDataConsentError,
            onMlDataConsentChanged, onOpenMlDataConsent, onLogout, onDeleteAccount,
            manualCameraOpenState, productsCameraOpenState, bugReportDiagnostics,
            transferPromptDismissedState
        )()
    }
}
