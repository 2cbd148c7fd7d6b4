/*
 * Hosts the Compose app: a sign-in gate, then the Sito screen wired to the pendant's BLE runtime,
 * its media inbox, bug reports, and app and firmware updates. A firmware update runs in stages: a
 * press in continueFirmwareUpdate checks, downloads and asks the pendant to prepare, and the
 * pendant's answers collected in sitoApp save its Wi-Fi session. uploadFirmware then pauses BLE
 * during the Wi-Fi upload, and the update completes once the pendant reports the release's code. A
 * home screen analyses meal photos and barcodes, keeps today's meals in a JSON file, and stores
 * pendant photos as JPEG and audio as WAV beside a JSON index.
 */
package com.example.calorielens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.calorielens.account.AccountPhase
import com.example.calorielens.ui.MlDataConsentDialog
import com.example.calorielens.ui.SitoAuthGate
import com.example.calorielens.ui.SitoExperience
import com.example.calorielens.ui.SitoTheme
import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.CircularProgressIndicator
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.ble.BlePingClient
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.network.MealApi
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import com.example.calorielens.model.MealTotal
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import com.example.calorielens.ble.PendantDiagnostics
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import com.example.calorielens.model.MealItem
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextField
import androidx.compose.ui.text.input.KeyboardType
import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.calorielens.ble.PendantMediaPayload
import com.example.calorielens.ble.PendantMediaType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.ble.FirmwareOtaBleEvent
import com.example.calorielens.ble.SitoBleRuntime
import com.example.calorielens.ble.SitoBleService
import com.example.calorielens.ble.hasBlePermissions
import com.example.calorielens.bugreport.BugReportRepository
import com.example.calorielens.capture.PendantMediaInbox
import com.example.calorielens.update.AppUpdateState
import com.example.calorielens.update.FirmwareOtaSession
import com.example.calorielens.update.FirmwareRelease
import com.example.calorielens.update.FirmwareUpdateManager
import com.example.calorielens.update.FirmwareUpdateState
import com.example.calorielens.update.SitoUpdateManager
import android.content.Intent
import android.provider.Settings
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is composed once here; sitoApp chooses between the sign-in gate and the
        // main screen on each recomposition.
        setContent {
            sitoTheme {
                sitoApp()
            }
        }
    }

    // A bound pendant reconnects while the app is in front and keeps its background link after.
    override fun onStart() {
        super.onStart()
        SitoBleService.resumeIfBound(this)
    }

    override fun onStop() {
        SitoBleService.background(this)
        super.onStop()
    }
}

/** The app's theme: Sito's design system. */
@Composable
fun sitoTheme(content: @Composable () -> Unit) = SitoTheme(content)

/**
 * The app root: the sign-in gate while there is no session, then the Sito experience with the
 * diary bound to the signed-in account.
 */
@Composable
fun sitoApp() {
    // Both view models come from the activity's ViewModelStore, so every pass gets the same
    // instances and they outlive configuration changes.
    val account: AccountViewModel = viewModel()
    val sito: SitoViewModel = viewModel()
    val accountState by account.state.collectAsStateWithLifecycle()
    val session = accountState.session
    // Returning early while signed out skips everything below, so the managers and effects further
    // down exist only for an authenticated, non-null session. When the session ends they leave the
    // composition and their remembered values are dropped.
    if (accountState.phase != AccountPhase.AUTHENTICATED || session == null) {
        SitoAuthGate(account)
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bleState by SitoBleRuntime.state.collectAsStateWithLifecycle()
    // These managers are remembered without keys, so each is built once while this signed-in
    // branch stays in composition.
    val sessionManager = remember { AccountSessionManager(context) }
    val bugReports = remember { BugReportRepository(context) }
    val appUpdates = remember { SitoUpdateManager(context) }
    // Changed only through the onState callbacks handed to updateApp; firmwareUpdateState likewise
    // changes only through its callbacks and the effects below.
    var appUpdateState by remember { mutableStateOf<AppUpdateState>(AppUpdateState.Idle) }
    val firmware = remember { FirmwareUpdateManager(context) }
    // After a restart the firmware update shows the state it was saved in.
    var firmwareUpdateState by remember { mutableStateOf(firmware.restoredState()) }
    // The callback ignores the per-permission result map and re-checks hasBlePermissions; if that
    // is still false nothing happens and no error is shown.
    val pendantPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // A refused notification permission only hides the link's status; Bluetooth is required.
        if (hasBlePermissions(context)) SitoBleService.connect(context)
    }
    // Keyed on the user id and access token, so a refreshed token or a different user binds the
    // view model again and retries the bug-report flush. runCatching keeps a failing flush,
    // including a throwing accessToken call, from ending the effect.
    LaunchedEffect(session.user.id, session.accessToken) {
        // sessionRestored is read from the state this composition saw; a later change to it alone
        // does not rerun the effect.
        sito.bindAccount(session.user.id, session.accessToken, account.deviceId(), accountState.sessionRestored)
        // Bug reports queued offline go out once the account is back.
        runCatching { bugReports.flush(session.user.id, sessionManager.accessToken()) }
    }
    // What the pendant service saved and queued becomes meals; an entry leaves the inbox once recorded.
    LaunchedEffect(Unit) {
        // Every revision re-reads PendantMediaInbox.pending instead of receiving the new items, so
        // the inbox decides what is left to record.
        SitoBleRuntime.inboxRevision.collect {
            // takeIf and takeUnless make exactly one of photoPath and audioPath the file path,
            // chosen by isPhoto, and the other null.
            PendantMediaInbox.pending(context).forEach { media ->
                sito.recordPendantMedia(
                    media.eventId,
                    media.capturedAtMillis,
                    photoPath = media.path.takeIf { media.isPhoto },
                    audioPath = media.path.takeUnless { media.isPhoto },
                    audioQuality = media.audioQuality,
                )
                // acknowledge runs only after recordPendantMedia has returned for that entry, so
                // an entry leaves the inbox only once the view model has been given it.
                PendantMediaInbox.acknowledge(context, media.key)
            }
        }
    }
    // The pendant's side of a firmware update: it offers a Wi-Fi session, then takes over.
    LaunchedEffect(Unit) {
        // Events are dropped unless restoredReleaseAndImage returns a release and its image. The
        // upload also runs inside this collector, so later OTA events wait until it ends.
        SitoBleRuntime.firmwareOtaEvents.collect { event ->
            val (release, image) = firmware.restoredReleaseAndImage() ?: return@collect
            // HandoffStarted uploads only when its session id matches the stored session; a
            // missing or different session is ignored and the state is left as it was.
            when (event) {
                is FirmwareOtaBleEvent.Ready -> {
                    // The session is stored before the pendant is acknowledged, so restoredSession
                    // can already find it when the matching HandoffStarted arrives, and a later
                    // Interrupted state can resume from it.
                    firmware.persistHandoff(release, image, event.session)
                    SitoBleService.acknowledgeFirmwareOta(context, event.session.sessionId)
                }
                is FirmwareOtaBleEvent.HandoffStarted -> firmware.restoredSession()
                    ?.takeIf { it.sessionId == event.sessionId }
                    ?.let { uploadFirmware(context, firmware, release, image, it) { state -> firmwareUpdateState = state } }
                is FirmwareOtaBleEvent.Rejected -> firmwareUpdateState = FirmwareUpdateState.Error(event.reason)
            }
        }
    }
    // The update is complete once the pendant is back with the new firmware code.
    LaunchedEffect(firmwareUpdateState, bleState.diagnostics?.firmwareCode) {
        // Reruns whenever the update state or the reported firmware code changes, but acts only
        // while the state is Reconnecting.
        if (firmwareUpdateState !is FirmwareUpdateState.Reconnecting) return@LaunchedEffect
        val release = firmware.restoredReleaseAndImage()?.first ?: return@LaunchedEffect
        // Example: with a release whose code is 42, the state stays Reconnecting while diagnostics
        // report any other code or none, and becomes Complete once the pendant reports 42.
        if (bleState.diagnostics?.firmwareCode == release.code) {
            firmware.markComplete(release.version)
            firmwareUpdateState = FirmwareUpdateState.Complete(release.version)
        }
    }
    // Local data goes only once the server has confirmed the logout or the deletion.
    val signedOut = {
        sito.unbindAccount()
        sito.clearLocalUserData()
        bugReports.clear(session.user.id)
    }
    // consent carries the two material choices and the review flag passed to SitoExperience;
    // changes go to account.saveMlDataConsent.
    val consent = accountState.mlDataConsent
    // Whether the full consent-text dialog is open; it is plain remembered state and resets when
    // this branch leaves composition.
    var mlDataConsentTextShown by remember { mutableStateOf(false) }
    // onConnectPendant asks for the BLE and notification permissions together when BLE ones are
    // missing. onCheckAppUpdate passes the appUpdateState current at the press, which updateApp
    // uses to decide whether to open the installer. onSubmitBugReport falls back to the session's
    // token when accessToken throws. onLogout and onDeleteAccount hand signedOut to the account
    // view model, which then unbinds the diary, clears local data and clears this user's stored
    // bug reports.
    SitoExperience(
        viewModel = sito,
        bleState = bleState,
        accountDisplayName = session.user.displayName,
        isAccountActionInProgress = accountState.busy,
        accountActionError = accountState.errorMessage,
        mlDataConsentFuture = consent.futureMaterials,
        mlDataConsentExisting = consent.existingMaterials,
        mlDataConsentReviewRequired = consent.reviewRequired,
        isMlDataConsentLoading = accountState.mlDataConsentLoading,
        isMlDataConsentSaving = accountState.mlDataConsentSaving,
        mlDataConsentError = accountState.mlDataConsentError,
        onMlDataConsentChanged = account::saveMlDataConsent,
        onOpenMlDataConsent = { mlDataConsentTextShown = true },
        onConnectPendant = {
            if (hasBlePermissions(context)) SitoBleService.connect(context)
            else pendantPermissions.launch(requiredBlePermissions() + notificationPermissions())
        },
        onDisconnectPendant = { SitoBleService.disconnect(context) },
        onForgetPendant = { SitoBleService.resetAndConnect(context) },
        appUpdateState = appUpdateState,
        onCheckAppUpdate = {
            scope.launch { updateApp(context, appUpdates, appUpdateState) { appUpdateState = it } }
        },
        firmwareUpdateState = firmwareUpdateState,
        onCheckFirmwareUpdate = {
            scope.launch {
                // The diagnostics are read from bleState when the press runs, so the check uses
                // the firmware, code and OTA protocol last reported by the pendant, or nulls when
                // none has been reported.
                continueFirmwareUpdate(context, firmware, firmwareUpdateState, bleState.diagnostics) { firmwareUpdateState = it }
            }
        },
        bugReportingEnabled = true,
        onSubmitBugReport = {
            bugReports.submit(session.user.id, runCatching { sessionManager.accessToken() }.getOrDefault(session.accessToken), it)
        },
        onLogout = { account.logout(signedOut) },
        onDeleteAccount = { account.deleteAccount(signedOut) },
    )
    // The dialog is drawn after SitoExperience, and its dismiss callback only clears the flag.
    if (mlDataConsentTextShown) MlDataConsentDialog { mlDataConsentTextShown = false }
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing is added
 * and only the BLE permissions are requested.
 */
private fun notificationPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()

/**
 * The app update button: check and download with verification, then the install step - the
 * permission to install from Sito first, then the system installer with the verified APK. A press
 * after that checks again and reuses the verified download.
 */
private suspend fun updateApp(
    context: Context,
    updates: SitoUpdateManager,
    current: AppUpdateState,
    onState: (AppUpdateState) -> Unit,
) {
    // Two presses drive an update. The first checks, downloads and ends in ReadyToInstall or
    // PermissionRequired. The next press sees one of those as current, repeats the check and
    // download, then opens the settings page or the installer.
    try {
        onState(AppUpdateState.Checking)
        // A null update means none is available; the installed versionName may be null and becomes
        // an empty string in UpToDate.
        val update = updates.checkForUpdate() ?: return onState(
            AppUpdateState.UpToDate(context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty())
        )
        val apk = updates.downloadAndVerify(update) { onState(AppUpdateState.Downloading(it)) }
        // install depends only on the state before this press: from Idle or Error it is false and
        // no activity starts, from ReadyToInstall or PermissionRequired it is true.
        val install = current is AppUpdateState.ReadyToInstall || current is AppUpdateState.PermissionRequired
        // Without the install-unknown-apps grant the state becomes PermissionRequired even on a
        // first press. Only an install press also opens the system page for this package.
        if (!context.packageManager.canRequestPackageInstalls()) {
            onState(AppUpdateState.PermissionRequired(update.versionName))
            if (install) context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            )
            return
        }
        onState(AppUpdateState.ReadyToInstall(update.versionName))
        // The APK goes out as a FileProvider content URI with a read grant so the installer can
        // open it; the authority is the same one createImageUri uses.
        if (install) context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(
                    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk),
                    "application/vnd.android.package-archive",
                )
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    } catch (error: CancellationException) {
        // kotlinx coroutines signal cancellation with this exception class, so rethrowing it lets
        // a cancelled scope stop instead of showing an Error state; the other two functions below
        // do the same.
        throw error
    } catch (error: Throwable) {
        // Errors without a message get the fixed fallback text.
        onState(AppUpdateState.Error(error.message ?: "Не удалось проверить обновление"))
    }
}

/**
 * The firmware button, by state: an update that is available is downloaded, verified and offered
 * to the pendant over BLE (the hand-off goes on in sitoApp as the pendant answers); one interrupted
 * with its Wi-Fi session saved resumes the upload; anything else checks against the pendant's
 * reported firmware.
 */
private suspend fun continueFirmwareUpdate(
    context: Context,
    firmware: FirmwareUpdateManager,
    current: FirmwareUpdateState,
    diagnostics: PendantDiagnostics?,
    onState: (FirmwareUpdateState) -> Unit,
) {
    try {
        // Both saved pieces are read up front; Interrupted resumes only when a release, its image
        // and a Wi-Fi session are all still saved.
        val restored = firmware.restoredReleaseAndImage()
        val session = firmware.restoredSession()
        when {
            // An Interrupted state with no saved session or image falls through to the else branch
            // and starts a fresh check.
            current is FirmwareUpdateState.Interrupted && restored != null && session != null ->
                uploadFirmware(context, firmware, restored.first, restored.second, session, onState)
            // After the verified download the state becomes ReadyForHandoff and the pendant is
            // asked to prepare. The rest continues in sitoApp's event collector once the pendant
            // answers with Ready.
            current is FirmwareUpdateState.Available -> {
                val release = current.release
                firmware.downloadAndVerify(release) { onState(FirmwareUpdateState.Downloading(release.version, it)) }
                onState(FirmwareUpdateState.ReadyForHandoff(release))
                SitoBleService.prepareFirmwareOta(context)
            }
            // A press while ReadyForHandoff repeats the request to the pendant without downloading
            // again.
            current is FirmwareUpdateState.ReadyForHandoff -> SitoBleService.prepareFirmwareOta(context)
            else -> {
                // Every other state, including Error, Complete and Reconnecting, starts a new
                // check; null diagnostics pass nulls for the firmware, its code and the protocol.
                onState(FirmwareUpdateState.Checking)
                onState(firmware.checkForUpdate(diagnostics?.firmware, diagnostics?.firmwareCode, diagnostics?.otaProtocol))
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // Errors without a message get the fixed fallback text.
        onState(FirmwareUpdateState.Error(error.message ?: "Не удалось обновить Sito"))
    }
}

// The BLE link steps aside while the phone is on the pendant's Wi-Fi, and comes back after.
private suspend fun uploadFirmware(
    context: Context,
    firmware: FirmwareUpdateManager,
    release: FirmwareRelease,
    image: File,
    session: FirmwareOtaSession,
    onState: (FirmwareUpdateState) -> Unit,
) {
    // The BLE link is suspended before the upload, and the finally block resumes it after success,
    // failure or cancellation.
    SitoBleService.suspendForFirmwareOta(context)
    try {
        // The upload's HTTP calls block, so they go off the main thread.
        withContext(Dispatchers.IO) { firmware.uploadToDevice(release, image, session, onState) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // A non-cancellation failure becomes Interrupted with the release version; the next
        // firmware press resumes it through continueFirmwareUpdate while the session is still
        // saved.
        onState(FirmwareUpdateState.Interrupted(release.version, error.message ?: "Обновление можно повторить"))
    } finally {
        SitoBleService.resumeAfterFirmwareOta(context)
    }
}

// ── Main screen composable ─────────────────────────────────────────────

@Composable
private fun HomeScreen() {
    // A self-contained home screen. It uses a local BlePingClient, analyses a camera photo, a
    // picked image or a barcode through MealApi, and offers a confirm-or-edit step. Today's meals
    // and pendant media are read from files under filesDir.
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // MealApi receives the application context, while analyzeMeal is given the composition's
    // context on each call.
    val mealApi = remember(context) { MealApi(context.applicationContext) }
    // Restricts the scanner to EAN-13, EAN-8, UPC-A and UPC-E codes with auto zoom; built once and
    // reused for every scan.
    val barcodeScannerOptions = remember {
        GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E
            )
            .enableAutoZoom()
            .build()
    }

    // capturedUri holds the camera target between launching TakePicture and its result, because
    // that result reports only success or failure.
    var capturedUri by remember { mutableStateOf<Uri?>(null) }
    var analysis by remember { mutableStateOf<MealAnalysis?>(null) }
    var editItems by remember { mutableStateOf<List<MealItem>>(emptyList()) }
    var isEditing by remember { mutableStateOf(false) }
    var savedMeals by remember { mutableStateOf<List<SavedMeal>>(emptyList()) }
    var showTracker by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Fed by the local BlePingClient callbacks, separate from the SitoBleRuntime state that
    // sitoApp reads.
    var bleState by remember { mutableStateOf(BleConnectionState.Idle) }
    var pendantMedia by remember { mutableStateOf<List<StoredPendantMedia>>(emptyList()) }
    // Created once per composition of this screen; its callbacks write straight into the state
    // variables above.
    val bleClient = remember {
        BlePingClient(
            context = context.applicationContext,
            onStateChanged = { state -> bleState = state },
            onMediaReceived = { media, onStored ->
                scope.launch {
                    // savePendantMedia merges the new media into the stored index and the merged
                    // result replaces the state, so media stored earlier is carried over. The save
                    // runs on the IO dispatcher.
                    pendantMedia = withContext(Dispatchers.IO) {
                        // A save that throws, for example on an event id rejected by the path
                        // check in savePendantMedia, never reaches onStored.
                        savePendantMedia(
                            context = context,
                            payload = media
                        )
                    }
                    onStored()
                }.invokeOnCompletion { cause ->
                    cause?.let {
                        // Any completion with a cause, including cancellation of scope, replaces
                        // error with the exception's class name. An anonymous exception class has
                        // a blank simple name and shows the fixed fallback instead.
                        error = it::class.java.simpleName.ifBlank { "pendant media" }
                    }
                }
            }
        )
    }
    // With an unkeyed remember the client only changes on leaving composition, so this closes it
    // when the screen goes away.
    DisposableEffect(bleClient) {
        onDispose { bleClient.close() }
    }
    val bluetoothPermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val allGranted = granted.values.all { it }
        // all on an empty result map is true, so an empty answer is treated as granted and
        // connects.
        if (allGranted) {
            error = null
            bleClient.connectAndPing()
        } else {
            // A refusal only sets the error text; connecting again means pressing the button
            // again.
            error = context.getString(R.string.bluetooth_permission_denied)
        }
    }

    // Both files are read once when the screen enters composition; afterwards the lists change
    // only through saves on this screen and pendant media callbacks.
    LaunchedEffect(Unit) {
        savedMeals = loadTodayMeals(context)
        pendantMedia = loadPendantMedia(context)
    }

    val todayMeals = savedMeals
    // Keyed on the list instance, and a save builds a new list by prepending, so the totals and
    // advice recompute after each save.
    val dayTotal = remember(todayMeals) {
        combineMeals(todayMeals.map { it.analysis })
    }
    val advice = remember(dayTotal, todayMeals) {
        nutritionAdvice(dayTotal, todayMeals.size)
    }

    // Each analysis clears the previous result, error and edit mode before the request, and
    // finally resets isLoading whatever the outcome.
    fun analyze(uri: Uri) {
        scope.launch {
            isLoading = true
            error = null
            analysis = null
            isEditing = false
            try {
                // A successful result hides the day tracker, which onSave shows again.
                analysis = mealApi.analyzeMeal(context, uri)
                showTracker = false
            } catch (e: Exception) {
                // Rethrown so cancelling scope does not end in an error message.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Example: an IOException shows the analysis_failed text followed by
                // (IOException). An anonymous exception class shows its message instead, and with
                // no message only the base text appears.
                error = buildString {
                    append(context.getString(R.string.analysis_failed))
                    val detail = e::class.java.simpleName.ifBlank { e.message }
                    if (!detail.isNullOrBlank()) {
                        append(" (")
                        append(detail)
                        append(")")
                    }
                }
            } finally {
                isLoading = false
            }
        }
    }

    // TakePicture reports only whether a photo was written, so the target is read back from
    // capturedUri; a cancelled capture analyses nothing.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { didCapture ->
        val uri = capturedUri
        if (didCapture && uri != null) analyze(uri)
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // A new temp file and URI are created on every granted request, before the camera
            // opens.
            val uri = createImageUri(context)
            capturedUri = uri
            cameraLauncher.launch(uri)
        } else {
            error = context.getString(R.string.camera_permission_denied)
        }
    }

    // PickVisualMedia gives null when the user backs out, which analyses nothing.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) analyze(uri)
    }

    // Items appear in this order: header, day summary, pendant connection, pendant media, actions,
    // then the optional loading, error, analysis and tracker items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            HomeHeader()
        }

        item {
            HomeSummary(dayTotal, advice, savedMeals)
        }

        item {
            HomeConnection(
                context = context,
                bleClient = bleClient,
                permissionLauncher = bluetoothPermissionsLauncher,
                bleState = bleState
            )
        }

        item {
            HomeCapture(pendantMedia)
        }

        item {
            HomeActions(
                isLoading = isLoading,
                showTracker = showTracker,
                onTakePhoto = { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) },
                onPickImage = { galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onScanBarcode = {
                    // The scanner client is created on demand with the remembered barcode formats.
                    GmsBarcodeScanning.getClient(context, barcodeScannerOptions)
                        .startScan()
                        .addOnSuccessListener { barcode ->
                            val code = barcode.rawValue.orEmpty()
                            // A barcode without a raw value is sent to lookupBarcode as an empty
                            // string.
                            scope.launch {
                                // Same reset and error handling as analyze, except that editItems
                                // is also cleared here.
                                isLoading = true
                                error = null
                                analysis = null
                                editItems = emptyList()
                                isEditing = false
                                try {
                                    analysis = mealApi.lookupBarcode(code)
                                    showTracker = false
                                } catch (e: Exception) {
                                    if (e is kotlinx.coroutines.CancellationException) throw e
                                    error = buildString {
                                        append(context.getString(R.string.analysis_failed))
                                        val detail = e::class.java.simpleName.ifBlank { e.message }
                                        if (!detail.isNullOrBlank()) {
                                            append(" (")
                                            append(detail)
                                            append(")")
                                        }
                                    }
                                } finally {
                                    isLoading = false
                                }
                            }
                        }
                },
                onToggleTracker = { showTracker = !showTracker }
            )
        }

        // The loading, error and analysis items exist only while their state is set, so the list
        // shrinks as they clear.
        if (isLoading) {
            item { HomeLoading() }
        }

        error?.let { message ->
            item { HomeError(message) }
        }

        analysis?.let { value ->
            item {
                // onSave prepends the meal to the in-memory list at once and writes it on IO
                // through saveMeal. It then clears the analysis and edit state and shows the
                // tracker. id and createdAtMillis both come from the current time.
                HomeAnalysis(
                    analysis = value,
                    isEditing = isEditing,
                    editItems = editItems,
                    onEditingChange = { isEditing = it },
                    onEditItemsChange = { editItems = it },
                    onSave = { confirmedAnalysis ->
                        val savedMeal = SavedMeal(
                            id = System.currentTimeMillis(),
                            createdAtMillis = System.currentTimeMillis(),
                            analysis = confirmedAnalysis
                        )
                        savedMeals = listOf(savedMeal) + savedMeals
                        scope.launch(Dispatchers.IO) { saveMeal(context, savedMeal) }
                        analysis = null
                        editItems = emptyList()
                        isEditing = false
                        showTracker = true
                    }
                )
            }
        }

        // The tracker shows after a save or when toggled from HomeActions.
        if (showTracker) {
            item {
                HomeTracker(
                    dayTotal = dayTotal,
                    advice = advice,
                    savedMeals = savedMeals
                )
            }
        }
    }
}

// Card with the day's calorie and macro totals, meal count and the first advice line.
@Composable
internal fun DaySummaryCard(
    total: MealTotal,
    mealsCount: Int,
    advice: List<String>
) {
    // The advice line falls back to an empty string for an empty list, though nutritionAdvice
    // always returns at least one line.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Сегодня", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                "${total.caloriesKcal.rounded()} ккал",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            // Protein, fat and carbs go through rounded(), so whole values print without decimals.
            Text("Б ${total.proteinG.rounded()} г | Ж ${total.fatG.rounded()} г | У ${total.carbsG.rounded()} г")
            Text("Приемов пищи: $mealsCount")
            Text(advice.firstOrNull() ?: "")
        }
    }
}

// A row that shows the pendant's battery and microSD card status.
@Composable
private fun PendantDiagnosticsRow(diagnostics: PendantDiagnostics) {
    // The battery and storage cards share the width equally through weight(1f).
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Card(modifier = Modifier.weight(1f)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text("Батарея", style = MaterialTheme.typography.labelMedium)
                Text(
                    text = diagnostics.batteryPercent?.let { "$it%" } ?: "—%",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (diagnostics.batterySensorAvailable) {
                        "Данные кулона"
                    } else {
                        "Нужен датчик напряжения"
                    },
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Card(modifier = Modifier.weight(1f)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text("microSD", style = MaterialTheme.typography.labelMedium)
                Text(
                    text = when {
                        !diagnostics.sdAvailable -> "Не найдена"
                        diagnostics.sdUsedKb != null -> formatUsedStorage(diagnostics.sdUsedKb)
                        else -> "Подключена"
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = diagnostics.sdFreeMb?.let {
                        "Свободно ${formatMegabytes(it)}"
                    } ?: "Объём неизвестен",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Below 1024 KB kilobytes are shown; above that, integer division truncates, so 1536 KB and 2047
 * KB both show as 1 MB.
 */
private fun formatUsedStorage(kilobytes: Long): String {
    if (kilobytes < 1024) return "$kilobytes КБ занято"
    return "${kilobytes / 1024} МБ занято"
}

/**
 * From 1024 MB whole gigabytes are shown with truncation, so 2560 MB gives 2 GB; below that
 * megabytes are shown unchanged.
 */
private fun formatMegabytes(megabytes: Long): String {
    if (megabytes >= 1024) return "${megabytes / 1024} ГБ"
    return "$megabytes МБ"
}

/**
 * Shows the latest pendant photos and audio recordings, plays recordings
 * and opens a tapped photo in a full-screen dialog.
 */
@Composable
fun PendantMediaLibrary(media: List<StoredPendantMedia>) {
    val context = LocalContext.current
    // Filtering keeps the incoming order, so with the newest-first lists from loadPendantMedia and
    // savePendantMedia these are the three most recent of each type.
    val photos = remember(media) { media.filter { it.type == PENDANT_MEDIA_TYPE_PHOTO }.take(MAX_PENDANT_MEDIA_PER_TYPE) }
    val recordings = remember(media) { media.filter { it.type == PENDANT_MEDIA_TYPE_AUDIO }.take(MAX_PENDANT_MEDIA_PER_TYPE) }
    // playingId marks the row whose recording is playing; null means nothing plays.
    var playingId by remember { mutableStateOf<String?>(null) }
    var selectedPhoto by remember { mutableStateOf<StoredPendantMedia?>(null) }
    // One MediaPlayer serves every row and is released when the library leaves composition.
    val mediaPlayer = remember { MediaPlayer() }

    DisposableEffect(mediaPlayer) {
        onDispose {
            mediaPlayer.release()
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Материалы кулона", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            
            // PHOTO GALLERY
            Text("Фото", fontWeight = FontWeight.SemiBold)
            if (photos.isEmpty()) {
                Text("Пока нет снимков")
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by id, which savePendantMedia builds from the type and event
                    // id.
                    items(photos, key = { it.id }) { item ->
                        val thumbnail = remember(item.fileName) {
                            BitmapFactory.decodeFile(pendantMediaFile(context, item).absolutePath)
                        }
                        if (thumbnail != null) {
                            Image(
                                bitmap = thumbnail.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(96.dp)
                                    .clickable { selectedPhoto = item },
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }

            // AUDIO RECORDINGS
            Text("Аудио", fontWeight = FontWeight.SemiBold)
            if (recordings.isEmpty()) {
                Text("Пока нет записей")
            } else {
                // Labels number the recordings by list position, so with a newest-first list the
                // first label is the newest recording.
                recordings.forEachIndexed { index, item ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Запись ${index + 1}", fontWeight = FontWeight.SemiBold)
                            // Size in whole kilobytes by integer division, so 1500 bytes shows as
                            // 1.
                            Text("${item.byteCount / 1024} КБ", style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(onClick = {
                            if (playingId == item.id) {
                                mediaPlayer.pause()
                                mediaPlayer.seekTo(0)
                                playingId = null
                            } else {
                                val file = pendantMediaFile(context, item)
                                // A failure while loading or starting the file is swallowed by
                                // runCatching and leaves playingId unchanged; the completion
                                // listener clears it when playback ends.
                                runCatching {
                                    mediaPlayer.reset()
                                    mediaPlayer.setDataSource(file.absolutePath)
                                    mediaPlayer.setOnCompletionListener { playingId = null }
                                    mediaPlayer.prepare()
                                    mediaPlayer.start()
                                    playingId = item.id
                                }
                            }
                        }) { Text(if (playingId == item.id) "Стоп" else "Слушать") }
                    }
                }
            }
        }
    }

    // FULL SCREEN DIALOG FOR PHOTO
    if (selectedPhoto != null) {
        // The selection is copied into a local so the rest of this block works with one non-null
        // value.
        val photoModel = selectedPhoto!!
        // The photo is decoded again at full size for the dialog and cached per fileName.
        val bitmap = remember(photoModel.fileName) {
            BitmapFactory.decodeFile(pendantMediaFile(context, photoModel).absolutePath)
        }
        // With usePlatformDefaultWidth and decorFitsSystemWindows both false, the black box covers
        // the whole screen.
        Dialog(
            onDismissRequest = { selectedPhoto = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // Tapping anywhere on the backdrop, or on the close button, clears selectedPhoto and
            // closes the dialog.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { selectedPhoto = null },
                contentAlignment = Alignment.Center
            ) {
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Фото с кулона полностью",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                TextButton(
                    onClick = { selectedPhoto = null },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                ) { Text("Закрыть", color = Color.White) }
            }
        }
    }
}

/**
 * These helpers read and write a MutableState directly, for callers that hold the state object
 * rather than a delegated variable.
 */
fun playingIdValue(playingId: MutableState<String?>): String? = playingId.value

private fun setPlayingId(playingId: MutableState<String?>, value: String?) {
    playingId.value = value
}

private fun selectedPhotoValue(selectedPhoto: MutableState<StoredPendantMedia?>): StoredPendantMedia? = selectedPhoto.value

fun setSelectedPhoto(selectedPhoto: MutableState<StoredPendantMedia?>, value: StoredPendantMedia?) {
    selectedPhoto.value = value
}


/**
 * Save passes the analysis on unchanged, and Edit hands control to HomeAnalysis to open the
 * editor.
 */
@Composable
private fun MealResult(
    analysis: MealAnalysis,
    onConfirm: () -> Unit,
    onEdit: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Расчет по фото", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("${analysis.total.caloriesKcal.rounded()} ккал", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "Белки ${analysis.total.proteinG.rounded()} г | Жиры ${analysis.total.fatG.rounded()} г | Углеводы ${analysis.total.carbsG.rounded()} г"
            )
            // confidence is a fraction, so 0.85 prints as 85%.
            Text("Уверенность ${(analysis.confidence * 100).rounded()}%")
            if (analysis.notes.isNotBlank()) Text(analysis.notes)
            analysis.items.forEach { item -> MealItemSummary(item) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onConfirm) { Text("Сохранить") }
                OutlinedButton(onClick = onEdit) { Text("Изменить") }
            }
        }
    }
}

/**
 * Item callbacks carry the row index, so HomeAnalysis replaces or removes rows by position.
 */
@Composable
private fun EditMealCard(
    items: List<MealItem>,
    onItemChange: (Int, MealItem) -> Unit,
    onAddItem: () -> Unit,
    onDeleteItem: (Int) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(text = "Корректировка", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            items.forEachIndexed { index, item ->
                EditableMealItem(
                    item = item,
                    onChange = { updated -> onItemChange(index, updated) },
                    onDelete = { onDeleteItem(index) }
                )
            }
            TextButton(onClick = onAddItem) { Text("+ Добавить позицию") }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Saving is disabled while the list is empty, so a meal saved from this card has
                // at least one item.
                Button(onClick = onSave, enabled = items.isNotEmpty()) { Text("Сохранить прием пищи") }
                OutlinedButton(onClick = onCancel) { Text("Оставить как есть") }
            }
        }
    }
}

// The numeric input field, the meal item summary card, and the helpers that build
// edited copies of a meal item from a single changed value.
private fun MealItem.withProtein(value: Double): MealItem {
    return copy(proteinG = value)
}

private fun MealItem.withFat(value: Double): MealItem {
    return copy(fatG = value)
}

private fun MealItem.withCarbs(value: Double): MealItem {
    return copy(carbsG = value)
}

/**
 * inputText shows zero as an empty field, and an empty entry parses to 0.0, so clearing the field
 * stores zero.
 */
@Composable
private fun NumberField(
    modifier: Modifier,
    label: String,
    value: Double,
    onValueChange: (Double) -> Unit
) {
    TextField(
        value = value.inputText(),
        // Unparseable input is treated as zero
        onValueChange = { raw -> onValueChange(raw.toDoubleOrNull() ?: 0.0) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
}

/**
 * Weight, calories, macros and confidence are each passed through rounded().
 */
@Composable
private fun MealItemSummary(item: MealItem) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(item.name, fontWeight = FontWeight.SemiBold)
            Text("${item.estimatedWeightG.rounded()} г, ${item.caloriesKcal.rounded()} ккал")
            Text("Б ${item.proteinG.rounded()} г | Ж ${item.fatG.rounded()} г | У ${item.carbsG.rounded()} г")
            Text("Уверенность ${(item.confidence * 100).rounded()}%")
        }
    }
}

/**
 * Shows every advice line and every saved meal under the totals, where DaySummaryCard shows only
 * the first line.
 */
@Composable
private fun DailyTracker(savedMeals: List<SavedMeal>, total: MealTotal, advice: List<String>) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Трек за день", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("${total.caloriesKcal.rounded()} ккал за сегодня")
            Text("Б ${total.proteinG.rounded()} г | Ж ${total.fatG.rounded()} г | У ${total.carbsG.rounded()} г")
            advice.forEach { Text(it) }
            Spacer(Modifier.height(4.dp))
            if (savedMeals.isEmpty()) {
                Text("Пока нет сохраненных приемов пищи.")
            } else {
                // A meal is titled by its first item's name, or by a generic title when it has no
                // items.
                savedMeals.forEach { meal ->
                    val title = meal.analysis.items.firstOrNull()?.name ?: "Прием пищи"
                    Text("$title - ${meal.analysis.total.caloriesKcal.rounded()} ккал")
                }
            }
        }
    }
}

/**
 * Adds each meal's stored totals rather than re-summing its items; an empty list gives all zeros.
 */
private fun combineMeals(meals: List<MealAnalysis>): MealTotal {
    return MealTotal(
        caloriesKcal = meals.sumOf { it.total.caloriesKcal },
        proteinG = meals.sumOf { it.total.proteinG },
        fatG = meals.sumOf { it.total.fatG },
        carbsG = meals.sumOf { it.total.carbsG },
    )
}

/**
 * Totals are recomputed from the edited items, so changes to any field reach the saved total.
 */
private fun buildAnalysisFromItems(items: List<MealItem>, notes: String): MealAnalysis {
    val total = MealTotal(
        caloriesKcal = items.sumOf { it.caloriesKcal },
        proteinG = items.sumOf { it.proteinG },
        fatG = items.sumOf { it.fatG },
        carbsG = items.sumOf { it.carbsG },
    )
    // Average item confidence; an empty list averages to NaN, which falls back to 0.7.
    val confidence = items.map { it.confidence }.average().takeIf { !it.isNaN() } ?: 0.7
    // Example: items with confidence 0.6 and 0.8 average to 0.7, and blank notes are replaced by
    // the manual-check note.
    return MealAnalysis(
        items = items,
        total = total,
        confidence = confidence,
        notes = notes.ifBlank { "Сохранено после ручной проверки." },
    )
}

/**
 * A placeholder analysis for a barcode: one item named after the code with 100 g, zero nutrients
 * and confidence 0.5, plus a note asking for the package data.
 */
private fun barcodeDraft(code: String): MealAnalysis {
    return MealAnalysis(
        items = listOf(
            MealItem(
                name = "Продукт $code",
                estimatedWeightG = 100.0,
                caloriesKcal = 0.0,
                proteinG = 0.0,
                fatG = 0.0,
                carbsG = 0.0,
                confidence = 0.5,
            )
        ),
        total = MealTotal(0.0, 0.0, 0.0, 0.0),
        confidence = 0.5,
        notes = "Штрихкод распознан. Заполни данные с упаковки или подключи базу продуктов.",
    )
}

/**
 * A blank editor row: empty name, 100 g, zero nutrients and confidence 0.7, the same value
 * buildAnalysisFromItems falls back to.
 */
private fun emptyMealItem(): MealItem = MealItem(
    name = "",
    estimatedWeightG = 100.0,
    caloriesKcal = 0.0,
    proteinG = 0.0,
    fatG = 0.0,
    carbsG = 0.0,
    confidence = 0.7,
)

/**
 * Shared by the meals file and the pendant media index. ignoreUnknownKeys lets files with extra
 * fields still decode, and prettyPrint writes indented JSON.
 */
private val storageJson = Json {
    ignoreUnknownKeys = true
    prettyPrint = true
}

/**
 * A missing file, or one that fails to decode, gives an empty list; entries from earlier days are
 * filtered out on read.
 */
private suspend fun loadTodayMeals(context: Context): List<SavedMeal> = withContext(Dispatchers.IO) {
    val file = mealsFile(context)
    if (!file.exists()) return@withContext emptyList()

    runCatching {
        storageJson.decodeFromString<List<SavedMeal>>(file.readText())
            .filter { it.createdAtMillis.isToday() }
    }.getOrDefault(emptyList())
}

// Only today's meals are written back; older entries are dropped from the file.
private suspend fun saveMeals(context: Context, meals: List<SavedMeal>) = withContext(Dispatchers.IO) {
    // writeText replaces the whole file, so the list passed in must already hold every meal to
    // keep.
    mealsFile(context).writeText(
        storageJson.encodeToString(meals.filter { it.createdAtMillis.isToday() })
    )
}

/**
 * Size of the RIFF/WAVE header that pcmToWav writes before the samples.
 */
private const val WAV_HEADER_BYTES = 44

/**
 * pcmToWav labels pendant audio as 16 kHz mono 16-bit PCM.
 */
private const val AUDIO_SAMPLE_RATE_HZ = 16_000

private const val AUDIO_BYTES_PER_SAMPLE = 2

/**
 * Light Material color scheme applied by CalorieLensApp.
 */
private val appColorScheme = lightColorScheme(
    primary = Color(0xFF147B4F),
    secondary = Color(0xFF1656A1),
    tertiary = Color(0xFFE74936),
    background = Color(0xFFF6F9F4),
    surface = Color.White,
    error = Color(0xFFB3261E),
)

/**
 * Wraps sitoApp in MaterialTheme with appColorScheme, whereas MainActivity uses sitoTheme.
 */
@Composable
private fun CalorieLensApp() {
    MaterialTheme(
        colorScheme = appColorScheme,
    ) {
        sitoApp()
    }
}

/**
 * Caps each of the photo and audio sections in PendantMediaLibrary at three items.
 */
private const val MAX_PENDANT_MEDIA_PER_TYPE = 3

/**
 * These strings become the index's type field, the item id and the file name prefix, so changing
 * them leaves earlier entries outside the type filters.
 */
private const val PENDANT_MEDIA_TYPE_PHOTO = "photo"

private const val PENDANT_MEDIA_TYPE_AUDIO = "audio"

/**
 * Each call makes a new uniquely named file under cacheDir/images. mkdirs does nothing when the
 * directory already exists, and the URI uses the same FileProvider authority as the APK install.
 */
private fun createImageUri(context: Context): Uri {
    val photoDir = File(context.cacheDir, "images").apply { mkdirs() }
    val photoFile = File.createTempFile("meal-", ".jpg", photoDir)
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
}

/**
 * Reads today's stored meals, puts the new one first and writes the list back, so meals from
 * earlier days drop out of the file at that point.
 */
private suspend fun saveMeal(context: Context, meal: SavedMeal) = saveMeals(context, listOf(meal) + loadTodayMeals(context))

// The sections of HomeScreen, built from the cards below.
@Composable
private fun HomeHeader() {
    Text("Sito", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
}

/**
 * Forwards to DaySummaryCard with the meal count taken from the list size.
 */
@Composable
private fun HomeSummary(dayTotal: MealTotal, advice: List<String>, savedMeals: List<SavedMeal>) {
    DaySummaryCard(dayTotal, savedMeals.size, advice)
}

@Composable
private fun HomeConnection(
    context: Context,
    bleClient: BlePingClient,
    permissionLauncher: ActivityResultLauncher<Array<String>>,
    bleState: BleConnectionState
) {
    // Requests only the BLE permissions; the permission callback in HomeScreen connects once they
    // are granted, and disconnect closes the client.
    PendantConnectionCard(
        state = bleState,
        onConnect = {
            if (hasBlePermissions(context)) bleClient.connectAndPing()
            else permissionLauncher.launch(requiredBlePermissions())
        },
        onDisconnect = { bleClient.close() }
    )
}

@Composable
private fun HomeCapture(pendantMedia: List<StoredPendantMedia>) {
    PendantMediaLibrary(pendantMedia)
}

@Composable
private fun HomeActions(
    isLoading: Boolean,
    showTracker: Boolean,
    onTakePhoto: () -> Unit,
    onPickImage: () -> Unit,
    onScanBarcode: () -> Unit,
    onToggleTracker: () -> Unit
) {
    // The three capture buttons are disabled while a request is loading; the tracker toggle stays
    // active.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onTakePhoto, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) { Text("Сфотографировать еду") }
        OutlinedButton(onClick = onPickImage, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) { Text("Выбрать фото") }
        OutlinedButton(onClick = onScanBarcode, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) { Text("Сканировать штрихкод") }
        TextButton(onClick = onToggleTracker) { Text(if (showTracker) "Скрыть трек за день" else "Трек за день") }
    }
}

@Composable
private fun HomeLoading() {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator()
        Text("Считаю калории...")
    }
}

@Composable
private fun HomeError(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun HomeAnalysis(
    analysis: MealAnalysis,
    isEditing: Boolean,
    editItems: List<MealItem>,
    onEditingChange: (Boolean) -> Unit,
    onEditItemsChange: (List<MealItem>) -> Unit,
    onSave: (MealAnalysis) -> Unit
) {
    // Edit mode shows EditMealCard over editItems; otherwise MealResult shows the analysis
    // unchanged.
    if (isEditing) {
        // Each edit produces a new list: a row replaced by index, a blank row appended, or a row
        // filtered out by index. Saving rebuilds the analysis from editItems and keeps the
        // original notes.
        EditMealCard(
            items = editItems,
            onItemChange = { index, item -> onEditItemsChange(editItems.toMutableList().also { it[index] = item }) },
            onAddItem = { onEditItemsChange(editItems + emptyMealItem()) },
            onDeleteItem = { index -> onEditItemsChange(editItems.filterIndexed { i, _ -> i != index }) },
            onCancel = { onEditingChange(false) },
            onSave = { onSave(buildAnalysisFromItems(editItems, analysis.notes)) }
        )
    } else {
        // Confirm saves the analysis exactly as received.
        MealResult(
            analysis = analysis,
            onConfirm = { onSave(analysis) },
            onEdit = {
                // An analysis with no items opens the editor with one blank row.
                onEditItemsChange(analysis.items.ifEmpty { listOf(emptyMealItem()) })
                onEditingChange(true)
            }
        )
    }
}

@Composable
private fun HomeTracker(dayTotal: MealTotal, advice: List<String>, savedMeals: List<SavedMeal>) {
    DailyTracker(savedMeals, dayTotal, advice)
}

// Card with the device title, detail text, optional diagnostics,
// and the connect and disconnect buttons.
@Composable
private fun PendantConnectionCard(
    state: BleConnectionState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Устройство",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(text = state.detail)
            state.diagnostics?.let { diagnostics ->
                PendantDiagnosticsRow(diagnostics = diagnostics)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Connect is disabled while scanning or connecting, and its label follows the
                // phase.
                Button(
                    modifier = Modifier.weight(1f),
                    enabled = state.phase != BleConnectionState.Phase.SCANNING &&
                        state.phase != BleConnectionState.Phase.CONNECTING,
                    onClick = onConnect
                ) {
                    Text(
                        when (state.phase) {
                            BleConnectionState.Phase.SCANNING -> "Поиск..."
                            BleConnectionState.Phase.CONNECTING -> "Подключение..."
                            BleConnectionState.Phase.CONNECTED -> "Переподключить"
                            else -> "Найти пендант"
                        }
                    )
                }

                // Disconnect appears only while connected and takes 0.7 of the row weight beside
                // the 1 of connect.
                if (state.phase == BleConnectionState.Phase.CONNECTED) {
                    OutlinedButton(
                        modifier = Modifier.weight(0.7f),
                        onClick = onDisconnect
                    ) {
                        Text("Отключить")
                    }
                }
            }
        }
    }
}

// Shows one editable meal item: its name, weight, calorie and nutrient fields and a delete button.
@Composable
private fun EditableMealItem(
    item: MealItem,
    onChange: (MealItem) -> Unit,
    onDelete: () -> Unit,
) {
    // Each field change emits a copy of the item with only that field replaced; numeric fields go
    // through NumberField.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextField(
            value = item.name,
            onValueChange = { onChange(item.copy(name = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название") },
            singleLine = true,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            NumberField(Modifier.weight(1f), "Граммы", item.estimatedWeightG) { onChange(item.copy(estimatedWeightG = it)) }
            NumberField(Modifier.weight(1f), "Ккал", item.caloriesKcal) { onChange(item.copy(caloriesKcal = it)) }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            NumberField(Modifier.weight(1f), "Белки", item.proteinG) { onChange(item.copy(proteinG = it)) }
            NumberField(Modifier.weight(1f), "Жиры", item.fatG) { onChange(item.copy(fatG = it)) }
            NumberField(Modifier.weight(1f), "Углев.", item.carbsG) { onChange(item.copy(carbsG = it)) }
        }
        TextButton(onClick = onDelete) { Text("Удалить") }
    }
}

/**
 * Fixed file in filesDir that holds today's meals as JSON.
 */
private fun mealsFile(context: Context): File = File(context.filesDir, "today-meals.json")

/**
 * Drops index entries whose file is gone and sorts the rest newest first; a missing or undecodable
 * index gives an empty list.
 */
private suspend fun loadPendantMedia(context: Context): List<StoredPendantMedia> = withContext(Dispatchers.IO) {
    val index = pendantMediaIndexFile(context)
    if (!index.exists()) return@withContext emptyList()
    runCatching {
        storageJson.decodeFromString(ListSerializer(StoredPendantMedia.serializer()), index.readText())
            .filter { pendantMediaFile(context, it).exists() }
            .sortedByDescending { it.createdAtMillis }
    }.getOrDefault(emptyList())
}

/**
 * Writes the media file, then rewrites the index with this item merged in, and returns the new
 * index for the UI state.
 */
internal suspend fun savePendantMedia(context: Context, payload: PendantMediaPayload): List<StoredPendantMedia> = withContext(Dispatchers.IO) {
    val dir = pendantMediaDirectory(context).apply { mkdirs() }
    // Without a capture time from the pendant, the save time is used.
    val capturedAt = payload.capturedAtEpochMs ?: System.currentTimeMillis()
    val type = when (payload.type) {
        PendantMediaType.PHOTO -> PENDANT_MEDIA_TYPE_PHOTO
        PendantMediaType.AUDIO -> PENDANT_MEDIA_TYPE_AUDIO
    }
    val extension = if (type == PENDANT_MEDIA_TYPE_PHOTO) "jpg" else "wav"
    // Photos are written as received; audio bytes are wrapped in a WAV header.
    val content = if (type == PENDANT_MEDIA_TYPE_PHOTO) payload.bytes else pcmToWav(payload.bytes)
    val fileName = "$type-${payload.eventId}.$extension"
    val target = File(dir, fileName)
    // The file must land directly in the media directory. An event id such as a/b gives
    // photo-a/b.jpg, whose parent is not that directory, so require throws
    // IllegalArgumentException before anything is written.
    require(target.canonicalFile.parentFile == dir.canonicalFile) { "Invalid pendant media event id" }
    // An existing file with the same name is overwritten.
    target.writeBytes(content)

    val item = StoredPendantMedia(
        id = "$type-${payload.eventId}",
        eventId = payload.eventId,
        type = type,
        fileName = fileName,
        createdAtMillis = capturedAt,
        byteCount = content.size.toLong(),
    )
    // An index entry with the same id is replaced rather than duplicated, and the merged list is
    // sorted newest first before it is written and returned.
    val next = (listOf(item) + loadPendantMedia(context).filterNot { it.id == item.id })
        .sortedByDescending { it.createdAtMillis }
    pendantMediaIndexFile(context).writeText(storageJson.encodeToString(ListSerializer(StoredPendantMedia.serializer()), next))
    next
}

/**
 * Builds a buffer of header plus samples in little-endian order; the samples are copied unchanged
 * after the header.
 */
private fun pcmToWav(pcm: ByteArray): ByteArray {
    val sampleRate = AUDIO_SAMPLE_RATE_HZ
    val channels = 1
    val bitsPerSample = 16
    // byteRate = 16000 × 1 × 16 / 8 = 32000 bytes per second.
    val byteRate = sampleRate * channels * bitsPerSample / 8
    val wav = ByteBuffer.allocate(WAV_HEADER_BYTES + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".toByteArray())
    // The RIFF size is the file length minus 8, that is the 36 header bytes after it plus the
    // data, so 32000 PCM bytes (one second) gives 32036.
    wav.putInt(36 + pcm.size)
    wav.put("WAVE".toByteArray())
    wav.put("fmt ".toByteArray())
    // An fmt chunk length of 16 and audio format 1 describe uncompressed PCM.
    wav.putInt(16)
    wav.putShort(1)
    wav.putShort(channels.toShort())
    wav.putInt(sampleRate)
    wav.putInt(byteRate)
    // Block align is 2 bytes per mono 16-bit frame.
    wav.putShort((channels * bitsPerSample / 8).toShort())
    wav.putShort(bitsPerSample.toShort())
    wav.put("data".toByteArray())
    wav.putInt(pcm.size)
    wav.put(pcm)
    return wav.array()
}

/**
 * All pendant media and its index live in filesDir/pendant-captures.
 */
private fun pendantMediaDirectory(context: Context): File = File(context.filesDir, "pendant-captures")

private fun pendantMediaIndexFile(context: Context): File = File(pendantMediaDirectory(context), "index.json")

/**
 * Resolves the stored fileName relative to that directory.
 */
internal fun pendantMediaFile(context: Context, item: StoredPendantMedia): File = File(pendantMediaDirectory(context), item.fileName)

/**
 * Compares calendar dates in the device's current time zone, so a meal from 23:50 the evening
 * before is not today, and a zone change can move entries across the day boundary.
 */
private fun Long.isToday(): Boolean {
    val zone = ZoneId.systemDefault()
    val date = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()
    return date == LocalDate.now(zone)
}

/**
 * Zero meals gives only the prompt line. Otherwise each matching rule adds a line, and an empty
 * result gets the balanced-day line, so the list is never empty. Example: 50 g protein, 250 g
 * carbs and 40 g fat add the protein and carbs lines, since 250 > 50 × 4.
 */
private fun nutritionAdvice(total: MealTotal, mealsCount: Int): List<String> {
    if (mealsCount == 0) return listOf("Сделай первое фото еды, и здесь появится трек за день.")
    val advice = mutableListOf<String>()
    if (total.proteinG < 60.0) advice += "Белка пока немного: в следующий прием можно добавить мясо, рыбу, яйца, творог или бобовые."
    if (total.caloriesKcal > 0.0 && total.carbsG > total.proteinG * 4) advice += "Углеводы сегодня заметно выше белка: проверь сладкие напитки, хлеб и крупные гарниры."
    if (total.fatG > 80.0) advice += "Жиров уже достаточно: дальше аккуратнее с маслом, соусами, сыром и орехами."
    if (advice.isEmpty()) advice += "Баланс дня выглядит спокойно. Продолжай подтверждать приемы пищи после фото."
    return advice
}

/**
 * Whole values print without decimals, others with one decimal in the default locale. So 12.0
 * gives 12 and 12.34 gives 12.3, or 12,3 where the locale uses a comma.
 */
private fun Double.rounded(): String = if (this % 1.0 == 0.0) toInt().toString() else String.format("%.1f", this)
/**
 * Zero becomes an empty string so numeric input fields start blank.
 */
private fun Double.inputText(): String = if (this == 0.0) "" else rounded()

/**
 * From API 31 BLE needs the scan and connect permissions; earlier versions need fine location for
 * scanning.
 */
internal fun requiredBlePermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/**
 * True only when the permission is currently granted to the app.
 */
internal fun hasPermission(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
