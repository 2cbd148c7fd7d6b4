/*
 * Renders the main app shell: one composable screen chosen by a shared `ExperienceScreen` state,
 * plus overlays for a notice banner, a bug reporter, an add-entry bottom sheet and a
 * diary-transfer dialog. Navigation happens only by writing the `MutableState` holders passed in,
 * so the caller owns all navigation and overlay state and this class stays stateless. User actions
 * become `SitoViewModel` calls, usually followed by a screen change and a notice message. Detail
 * and device screens remember where they were opened from through separate return-screen holders.
 */
package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.example.calorielens.SitoUiState
import com.example.calorielens.SitoViewModel
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.bugreport.BugReportDraft
import com.example.calorielens.bugreport.BugReportReceipt
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.captureStats
import com.example.calorielens.update.AppUpdateState
import com.example.calorielens.update.FirmwareUpdateState

/**
 * Every `MutableState` here is shared with the caller, and writing it is the only way this class
 * navigates or opens an overlay; reading `.value` inside `invoke` makes the composition recompose
 * when the holder changes. `selectedId` is written when a meal is opened, but the detail screen
 * reads the plain `selected` value. Nothing in this class derives one from the other, so which
 * record appears depends on how the caller builds `selected`. The remaining plain values and
 * callbacks are passed straight through to child screens.
 */
internal class SitoExperienceContent(
    private val bleState: BleConnectionState,
    private val viewModel: SitoViewModel,
    private val selected: MealRecord?,
    private val onConnectPendant: () -> Unit,
    private val onDisconnectPendant: () -> Unit,
    private val onForgetPendant: () -> Unit,
    private val appUpdateState: AppUpdateState,
    private val onCheckAppUpdate: () -> Unit,
    private val firmwareUpdateState: FirmwareUpdateState,
    private val onCheckFirmwareUpdate: () -> Unit,
    private val bugReportingEnabled: Boolean,
    private val onSubmitBugReport: suspend (BugReportDraft) -> BugReportReceipt,
    private val screen: MutableState<ExperienceScreen>,
    private val uiState: State<SitoUiState>,
    private val selectedId: MutableState<String?>,
    private val detailReturnScreen: MutableState<ExperienceScreen>,
    private val deviceReturnScreen: MutableState<ExperienceScreen>,
    private val showAdd: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val accountDisplayName: String?,
    private val accountUsername: String?,
    private val isAccountActionInProgress: Boolean,
    private val accountActionError: String?,
    private val mlDataConsentFuture: Boolean,
    private val mlDataConsentExisting: Boolean,
    private val mlDataConsentReviewRequired: Boolean,
    private val isMlDataConsentLoading: Boolean,
    private val isMlDataConsentSaving: Boolean,
    private val mlDataConsentError: String?,
    private val onMlDataConsentChanged: (Boolean, Boolean) -> Unit,
    private val onOpenMlDataConsent: () -> Unit,
    private val onLogout: () -> Unit,
    private val onDeleteAccount: () -> Unit,
    private val manualCameraOpen: MutableState<Boolean>,
    private val productsCameraOpen: MutableState<Boolean>,
    private val bugReportDiagnostics: Map<String, String>,
    private val transferPromptDismissed: MutableState<Boolean>,
) {
    // Because the class has an `invoke` operator, an instance is called like a composable
    // function. The sheet and the dialog are declared after the root `Box` rather than inside it,
    // since `ModalBottomSheet` and `Dialog` open in their own windows.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Later children of this `Box` are drawn over earlier ones, so the notice banner and the
        // bug reporter sit above whichever screen is active.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(sitoPaper),
        ) {
            // The `when` has one branch per screen value and renders exactly one of them. Each
            // callback changes `screen.value`, and that change triggers the next recomposition
            // into another branch.
            when (screen.value) {
                // Opening a record stores its id and sets `detailReturnScreen` to TODAY before
                // switching to DETAIL. The detail screen's back and delete actions then return
                // here and not to DIARY.
                ExperienceScreen.TODAY ->
                    TodayExperience(
                        records = uiState.value.store.records,
                        onOpen = {
                            selectedId.value = it.id
                            detailReturnScreen.value = ExperienceScreen.TODAY
                            screen.value = ExperienceScreen.DETAIL
                        },
                        onOpenDiary = { screen.value = ExperienceScreen.DIARY },
                        onOpenDevice = {
                            deviceReturnScreen.value = ExperienceScreen.TODAY
                            screen.value = ExperienceScreen.DEVICE
                        },
                        onOpenYou = { screen.value = ExperienceScreen.YOU },
                        onOpenGoal = { screen.value = ExperienceScreen.GOAL },
                        onAdd = { showAdd.value = true },
                        bleState = bleState,
                        goalProfile = uiState.value.store.goalProfile,
                    )

                // This branch mirrors TODAY but records DIARY as the detail return target.
                // Deleting from the list calls the view model directly, with no screen change and
                // no notice.
                ExperienceScreen.DIARY ->
                    DiaryExperience(
                        records = uiState.value.store.records,
                        onRecordClick = {
                            selectedId.value = it.id
                            detailReturnScreen.value = ExperienceScreen.DIARY
                            screen.value = ExperienceScreen.DETAIL
                        },
                        onDeleteRequested = { viewModel.deleteMeal(it.id) },
                        onTodayClick = { screen.value = ExperienceScreen.TODAY },
                        onStatsClick = { screen.value = ExperienceScreen.YOU },
                        onAddRequested = { showAdd.value = true },
                    )

                // Habits are opened through `openHabits`, which also asks the view model to reload
                // them. Device is opened with YOU stored as its back target, so the device
                // screen's Back returns here.
                ExperienceScreen.YOU ->
                    YouExperience(
                        accountName = accountDisplayName,
                        onTodayClick = { screen.value = ExperienceScreen.TODAY },
                        onDiaryClick = { screen.value = ExperienceScreen.DIARY },
                        onGoalOpen = { screen.value = ExperienceScreen.GOAL },
                        onHabitsOpen = { openHabits(viewModel, screen) },
                        onDeviceClick = {
                            deviceReturnScreen.value = ExperienceScreen.YOU
                            screen.value = ExperienceScreen.DEVICE
                        },
                        onDataClick = { screen.value = ExperienceScreen.DATA },
                        onProductsClick = { screen.value = ExperienceScreen.MY_PRODUCTS },
                        onAddRequested = { showAdd.value = true },
                        pendantState = bleState,
                    )

                // On save the profile goes to the view model, the screen moves back to YOU and a
                // confirmation notice is set. Closing without saving only navigates.
                ExperienceScreen.GOAL ->
                    GoalExperience(
                        profile = uiState.value.store.goalProfile,
                        onClose = { screen.value = ExperienceScreen.YOU },
                        onSave = {
                            viewModel.saveGoalProfile(it)
                            screen.value = ExperienceScreen.YOU
                            notice.value = "Дневной ориентир обновлён"
                        },
                    )

                // The habits UI state is rebuilt on every recomposition from `uiState`. When
                // `habitProfile` is null, the `?:` fallback builds a `HabitsUiState` that carries
                // only the offline and pending-sync flags. Delete and stop-learning pass the whole
                // preference identity (id, food identity, attribute, learned flag). Choose and
                // restore-learning pass only the food identity and attribute.
                ExperienceScreen.HABITS ->
                    HabitsExperience(
                        // Without a loaded habit profile only the offline/sync flags are shown.
                        state =
                            uiState.value.habitProfile
                                ?.toHabitsUiState(
                                    offline = uiState.value.habitsOffline,
                                    pendingSync = uiState.value.habitsPendingSync,
                                )
                                ?: HabitsUiState(isOffline = uiState.value.habitsOffline, hasPendingSync = uiState.value.habitsPendingSync),
                        onClose = { screen.value = ExperienceScreen.YOU },
                        onTodayClick = { screen.value = ExperienceScreen.TODAY },
                        onDiaryClick = { screen.value = ExperienceScreen.DIARY },
                        onStatsClick = { screen.value = ExperienceScreen.YOU },
                        onAddRequested = { showAdd.value = true },
                        onDelete = {
                            viewModel.deleteHabitPreference(
                                id = it.id,
                                foodIdentityId = it.foodIdentityId,
                                attribute = it.attribute,
                                learned = it.learned,
                            )
                        },
                        onChoose = { preference, value ->
                            viewModel.saveHabitPreference(preference.foodIdentityId, preference.attribute, value)
                        },
                        onStopLearning = {
                            viewModel.suppressHabitPreference(
                                id = it.id,
                                foodIdentityId = it.foodIdentityId,
                                attribute = it.attribute,
                                learned = it.learned,
                            )
                        },
                        onRestoreLearning = {
                            viewModel.restoreHabitLearning(it.foodIdentityId, it.attribute)
                        },
                        onLearningChanged = SetHabitLearningRef(viewModel),
                        onRetry = viewModel::refreshHabits,
                    )

                // The braces are needed because this branch declares a local value before emitting
                // the screen.
                ExperienceScreen.DATA -> {
                    // Meal, photo and audio counts are recomputed from the full record list each
                    // time this branch recomposes.
                    val captureStats = uiState.value.store.records.captureStats()
                    DataPrivacyExperience(
                        accountName = accountDisplayName,
                        username = accountUsername,
                        mealCount = captureStats.mealCount,
                        photoCount = captureStats.photoCount,
                        voiceCount = captureStats.audioCount,
                        accountActionInProgress = isAccountActionInProgress,
                        accountActionError = accountActionError,
                        mlDataConsentFuture = mlDataConsentFuture,
                        mlDataConsentExisting = mlDataConsentExisting,
                        mlDataConsentReviewRequired = mlDataConsentReviewRequired,
                        isMlDataConsentLoading = isMlDataConsentLoading,
                        isMlDataConsentSaving = isMlDataConsentSaving,
                        mlDataConsentError = mlDataConsentError,
                        onMlDataConsentChanged = onMlDataConsentChanged,
                        onOpenMlDataConsent = onOpenMlDataConsent,
                        onClose = { screen.value = ExperienceScreen.YOU },
                        onLogout = onLogout,
                        onDeleteAccount = onDeleteAccount,
                    )
                }

                // The manual entry form and its camera overlay share a `Box`. While
                // `manualCameraOpen` is true, the camera is drawn on top of the form, and the form
                // stays composed underneath.
                ExperienceScreen.MANUAL ->
                    Box(modifier = Modifier.fillMaxSize()) {
                        ManualExperience(
                            personalProfiles = uiState.value.store.personalProfiles,
                            onClose = { screen.value = ExperienceScreen.TODAY },
                            onSave = {
                                viewModel.addManualMeal(it)
                                screen.value = ExperienceScreen.TODAY
                                notice.value = "Приём добавлен в дневник"
                            },
                            onSaveProfile = viewModel::savePersonalProfile,
                            onDeleteProfile = viewModel::deletePersonalProfile,
                            onRequestPhoto = {
                                manualCameraOpen.value = true
                            },
                        )
                        // Closing the overlay camera or using its manual fallback only clears the
                        // flag, which returns the user to the form below. A captured photo or a
                        // resolved barcode also clears the flag, moves to TODAY and sets a notice.
                        if (manualCameraOpen.value) {
                            CameraExperience(
                                onClose = { manualCameraOpen.value = false },
                                onCaptured = { path, capturedAt ->
                                    viewModel.recordPhonePhoto(path, capturedAt)
                                    manualCameraOpen.value = false
                                    screen.value = ExperienceScreen.TODAY
                                    notice.value = "Фото сохранено. Разбираем блюдо."
                                },
                                onBarcodeResolved = {
                                    viewModel.addRecognizedMeal(it, com.example.calorielens.model.MealSource.BARCODE)
                                    manualCameraOpen.value = false
                                    screen.value = ExperienceScreen.TODAY
                                    notice.value = "Продукт добавлен в дневник"
                                },
                                onManualFallback = { manualCameraOpen.value = false },
                            )
                        }
                    }

                // This branch matches MANUAL, with three differences: it starts in the
                // personal-products catalog, closing returns to YOU rather than TODAY, and it uses
                // its own `productsCameraOpen` flag. Because the flags are separate, a camera left
                // open in one branch does not appear in the other.
                ExperienceScreen.MY_PRODUCTS ->
                    Box(modifier = Modifier.fillMaxSize()) {
                        ManualExperience(
                            personalProfiles = uiState.value.store.personalProfiles,
                            onClose = { screen.value = ExperienceScreen.YOU },
                            onSave = {
                                viewModel.addManualMeal(it)
                                screen.value = ExperienceScreen.TODAY
                                notice.value = "Приём добавлен в дневник"
                            },
                            onSaveProfile = viewModel::savePersonalProfile,
                            onDeleteProfile = viewModel::deletePersonalProfile,
                            onRequestPhoto = {
                                productsCameraOpen.value = true
                            },
                            initialStart = ManualCatalogStart.MY_PRODUCTS,
                        )
                        // The overlay behaves the same as in MANUAL but reads and clears
                        // `productsCameraOpen`. After a capture or a barcode result the user lands
                        // on TODAY, not on the products view.
                        if (productsCameraOpen.value) {
                            CameraExperience(
                                onClose = { productsCameraOpen.value = false },
                                onCaptured = { path, capturedAt ->
                                    viewModel.recordPhonePhoto(path, capturedAt)
                                    productsCameraOpen.value = false
                                    screen.value = ExperienceScreen.TODAY
                                    notice.value = "Фото сохранено. Разбираем блюдо."
                                },
                                onBarcodeResolved = {
                                    viewModel.addRecognizedMeal(it, com.example.calorielens.model.MealSource.BARCODE)
                                    productsCameraOpen.value = false
                                    screen.value = ExperienceScreen.TODAY
                                    notice.value = "Продукт добавлен в дневник"
                                },
                                onManualFallback = { productsCameraOpen.value = false },
                            )
                        }
                    }

                // This is the full-screen camera reached from the add sheet. Unlike the overlay
                // cameras, its manual fallback goes to the MANUAL screen. When MANUAL later opens
                // its own camera, that camera is the overlay driven by `manualCameraOpen`, not
                // this branch.
                ExperienceScreen.CAMERA ->
                    CameraExperience(
                        onClose = { screen.value = ExperienceScreen.TODAY },
                        onCaptured = { path, capturedAt ->
                            viewModel.recordPhonePhoto(path, capturedAt)
                            screen.value = ExperienceScreen.TODAY
                            notice.value = "Фото сохранено. Разбираем блюдо."
                        },
                        onBarcodeResolved = {
                            viewModel.addRecognizedMeal(it, com.example.calorielens.model.MealSource.BARCODE)
                            screen.value = ExperienceScreen.TODAY
                            notice.value = "Продукт добавлен в дневник"
                        },
                        onManualFallback = { screen.value = ExperienceScreen.MANUAL },
                    )

                // Gallery photos go through the same `recordPhonePhoto` call as camera captures,
                // but they are tagged with the GALLERY source through named arguments. The camera
                // branches leave the source argument out.
                ExperienceScreen.GALLERY ->
                    GalleryExperience(
                        onClose = { screen.value = ExperienceScreen.TODAY },
                        onPhotoSelected = { path, capturedAt ->
                            viewModel.recordPhonePhoto(
                                photoPath = path,
                                capturedAtMillis = capturedAt,
                                source = com.example.calorielens.model.MealSource.GALLERY,
                            )
                            screen.value = ExperienceScreen.TODAY
                            notice.value = "Фото сохранено. Разбираем блюдо."
                        },
                        onBarcodeResolved = {
                            viewModel.addRecognizedMeal(it, com.example.calorielens.model.MealSource.BARCODE)
                            screen.value = ExperienceScreen.TODAY
                            notice.value = "Продукт добавлен в дневник"
                        },
                    )

                // A completed recording moves to TODAY. An interrupted one is stored as a draft
                // and sets a notice, but it does not change the screen, so the voice screen stays
                // visible.
                ExperienceScreen.VOICE ->
                    VoiceExperience(
                        onClose = { screen.value = ExperienceScreen.TODAY },
                        onSaved = { path, capturedAt ->
                            viewModel.recordPhoneVoice(path, capturedAt)
                            screen.value = ExperienceScreen.TODAY
                            notice.value = "Голос сохранён. Разбираем приём."
                        },
                        onInterrupted = { path, capturedAt ->
                            viewModel.recordInterruptedPhoneVoice(path, capturedAt)
                            notice.value = "Запись прервана и сохранена как черновик."
                        },
                    )

                // `return@DetailExperience` leaves only the enclosing lambda. When `selected` is
                // null, attach, detach and retry therefore do nothing. Delete still navigates back
                // to `detailReturnScreen` even when no record was selected.
                ExperienceScreen.DETAIL ->
                    DetailExperience(
                        record = selected,
                        personalProfiles = uiState.value.store.personalProfiles,
                        onBack = { screen.value = detailReturnScreen.value },
                        onSaveItems = { items ->
                            selected?.let { viewModel.updateMealItems(it.id, items) }
                        },
                        onAttachAudio = { path -> viewModel.attachAudio(selected?.id ?: return@DetailExperience, path) },
                        onDetachAudio = { viewModel.detachAudio(selected?.id ?: return@DetailExperience) },
                        onRetry = { viewModel.retryMealAnalysis(selected?.id ?: return@DetailExperience) },
                        onDelete = {
                            selected?.let { viewModel.deleteMeal(it.id) }
                            screen.value = detailReturnScreen.value
                        },
                    )

                // Back uses `deviceReturnScreen`, which TODAY and YOU set before opening this
                // screen. Connect, disconnect, forget and the update checks are the caller's
                // callbacks passed through unchanged.
                ExperienceScreen.DEVICE ->
                    DeviceExperience(
                        bleState = bleState,
                        onBack = { screen.value = deviceReturnScreen.value },
                        onToday = { screen.value = ExperienceScreen.TODAY },
                        onDiary = { screen.value = ExperienceScreen.DIARY },
                        onYou = { screen.value = ExperienceScreen.YOU },
                        onAdd = { showAdd.value = true },
                        onConnect = onConnectPendant,
                        onDisconnect = onDisconnectPendant,
                        onForget = onForgetPendant,
                        appUpdateState = appUpdateState,
                        onCheckUpdate = onCheckAppUpdate,
                        firmwareUpdateState = firmwareUpdateState,
                        onCheckFirmwareUpdate = onCheckFirmwareUpdate,
                    )
            }

            // The banner stays on screen for as long as `notice` holds a non-null string. Nothing
            // in this class sets it back to null, and each new message replaces the previous one.
            val message = notice.value
            if (message != null) {
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .padding(20.dp),
                ) {
                    Text(
                        text = message,
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(sitoInk)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        color = sitoPaper,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // The reporter is composed only when bug reporting is enabled. The screen tag is the
            // enum name in lower case, for example MY_PRODUCTS becomes "my_products".
            if (bugReportingEnabled) {
                SitoBugReporter(
                    screen = screen.value.name.lowercase(),
                    diagnostics =
                        buildMap {
                            // The BLE phase is always included, even when the pendant has reported
                            // no diagnostics.
                            put("ble_phase", bleState.phase.name)
                            // Optional diagnostic fields are added only when they are non-null, so
                            // absent values leave out their keys instead of storing a "null"
                            // string. Numeric fields are turned into strings with `toString()`.
                            bleState.diagnostics?.let { diagnostics ->
                                diagnostics.firmware?.let { put("firmware", it) }
                                diagnostics.firmwareCode?.let { put("firmware_code", it.toString()) }
                                diagnostics.bleProtocol?.let { put("ble_protocol", it.toString()) }
                                diagnostics.otaProtocol?.let { put("ota_protocol", it.toString()) }
                                diagnostics.deviceModel?.let { put("device_model", it) }
                                diagnostics.hardwareRevision?.let { put("hardware_revision", it.toString()) }
                                // The undelivered-media and dropped-audio-block counts are written
                                // without a null check, whenever a diagnostics object is present.
                                put("undelivered_media", diagnostics.undeliveredMedia.toString())
                                put(
                                    "audio_dropped_blocks",
                                    diagnostics.audioDroppedBlocks.toString(),
                                )
                            }
                            // `putAll` runs last, so caller-supplied diagnostics overwrite any BLE
                            // key with the same name. For example, a caller entry "ble_phase" to
                            // "x" would replace the phase written above.
                            putAll(bugReportDiagnostics)
                        },
                    onSubmit = onSubmitBugReport,
                )
            }
        }

        // Each add option first clears `showAdd` and then sets the target screen, so the sheet is
        // dismissed as navigation happens. Dismissing the sheet by swiping or tapping outside only
        // clears the flag.
        if (showAdd.value) {
            // `skipPartiallyExpanded = true` opens the sheet fully expanded without a half-height
            // stop. The state is remembered only while `showAdd` is true, so each opening starts
            // fresh.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { showAdd.value = false },
                sheetState = sheetState,
                containerColor = sitoPaper,
                contentColor = sitoInk,
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            ) {
                AddExperienceSheet(
                    onCamera = {
                        showAdd.value = false
                        screen.value = ExperienceScreen.CAMERA
                    },
                    onGallery = {
                        showAdd.value = false
                        screen.value = ExperienceScreen.GALLERY
                    },
                    onVoice = {
                        showAdd.value = false
                        screen.value = ExperienceScreen.VOICE
                    },
                    onManual = {
                        showAdd.value = false
                        screen.value = ExperienceScreen.MANUAL
                    },
                )
            }
        }

        // The prompt appears only while the view model reports that a diary transfer is required
        // and the user has not dismissed it. The dismissed flag is caller-owned, so a dismissal
        // lasts for as long as the caller keeps that holder.
        if (uiState.value.diaryTransferRequired && !transferPromptDismissed.value) {
            // Dismissing the dialog from outside sets the flag. `SitoTransferPrompt` receives the
            // same holder, so it can also mark the prompt dismissed.
            Dialog(onDismissRequest = { transferPromptDismissed.value = true }) {
                SitoTransferPrompt(viewModel, transferPromptDismissed)
            }
        }
    }

    // Takes the view model and the screen holder as parameters even though the class already holds
    // both, and uses the parameters.
    private fun openHabits(
        viewModel: SitoViewModel,
        screen: MutableState<ExperienceScreen>,
    ) {
        // The screen switches to HABITS first, and the reload is then requested. Until new data
        // arrives, the habits branch renders whatever `uiState` currently holds, including the
        // flags-only fallback when no profile has loaded.
        screen.value = ExperienceScreen.HABITS
        viewModel.refreshHabits()
    }
}
