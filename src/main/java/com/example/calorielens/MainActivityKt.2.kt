package com.example.calorielens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.ble.BlePingClient
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.model.MealItem
import com.example.calorielens.network.MealApi
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import kotlinx.coroutines.launch

@Composable
internal fun HomeScreen(
    api: MealApi = MealApi(),
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var capturedUri by remember { mutableStateOf<Uri?>(null) }
    var analysis by remember { mutableStateOf<MealAnalysis?>(null) }
    var editItems by remember { mutableStateOf<List<MealItem>>(emptyList()) }
    var isEditing by remember { mutableStateOf(false) }
    var savedMeals by remember { mutableStateOf<List<SavedMeal>>(emptyList()) }
    var showTracker by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var bleState by remember { mutableStateOf<BleConnectionState>(BleConnectionState.Idle) }
    var pendantMedia by remember { mutableStateOf<List<StoredPendantMedia>>(emptyList()) }
    // One client is kept across recompositions. onPersisted runs only after the stored media list
    // has been updated.
    val bleClient = remember {
        BlePingClient(
            context,
            { bleState = it },
            { payload, onPersisted ->
                scope.launch {
                    persistPendantPayload(
                        context,
                        payload,
                        onStored = {
                            pendantMedia = it
                            onPersisted()
                        },
                        onError = { error = it },
                    )
                }
            },
        )
    }
    DisposableEffect(bleClient) {
        val lifecycle = lifecycleOwner.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    bleClient.setUiVisible(true)
                    // Reconnect only from Idle or Failed, so that resuming the screen does not
                    // restart a connection that is already in progress.
                    if (bleState == BleConnectionState.Idle || bleState == BleConnectionState.Failed) {
                        bleClient.reconnectNow()
                    }
                }
                // Pause and stop both mark the UI hidden, and resume marks it visible again.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> bleClient.setUiVisible(false)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Detach the observer and close the client together so no lifecycle event reaches a closed
        // client.
        onDispose {
            lifecycle.removeObserver(observer)
            bleClient.close()
        }
    }

    val requestBlePermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        val granted = requiredBlePermissions().all { permission ->
            permissions[permission] == true || hasPermission(context, permission)
        }
        if (granted) {
            bleClient.connectAndPing()
        } else {
            error = "Нет разрешения на подключение к Bluetooth"
        }
    }

    val barcodeOptions = remember {
        GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_QR_CODE,
            )
            .build()
    }

    // Stored meals and media load before the first BLE ping, each time this composable enters
    // composition.
    LaunchedEffect(Unit) {
        savedMeals = loadMeals(context)
        pendantMedia = loadPendantMedia(context)
        bleClient.connectAndPing()
    }

    fun startEdit(current: MealAnalysis) {
        // An analysis with no items opens the editor with one blank row, so there is always
        // something to edit.
        editItems = current.items.ifEmpty { listOf(emptyMealItem()) }
        isEditing = true
    }

    fun saveMeal(current: MealAnalysis) {
        val now = System.currentTimeMillis()
        val meal = SavedMeal(
            capturedAtMillis = now,
            analyzedAtMillis = now,
            analysis = current,
        )
        // The newest meal goes first. The background save writes this exact list, not whatever the
        // state holds later.
        val updatedMeals = listOf(meal) + savedMeals
        savedMeals = updatedMeals
        analysis = null
        editItems = emptyList()
        isEditing = false
        showTracker = true
        // Persist the updated list in the background.
        scope.launch {
            saveMeals(context, updatedMeals)
        }
    }

    fun analyze(uri: Uri) {
        // Clear the previous result and modes so a stale analysis or tracker is not shown while
        // the new request runs.
        isLoading = true
        error = null
        analysis = null
        isEditing = false
        showTracker = false
        scope.launch {
            runCatching {
                api.analyzeMeal(context, uri)
            }.onSuccess {
                analysis = it
            }.onFailure {
                error = it.message ?: "Неизвестная ошибка"
            }
            // Loading ends after either outcome, since runCatching keeps the failure from skipping
            // this line.
            isLoading = false
        }
    }

    fun scanBarcode() {
        isLoading = true
        error = null
        showTracker = false
        val scanner = GmsBarcodeScanning.getClient(context, barcodeOptions)
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val code = barcode.rawValue.orEmpty()
                // A blank raw value counts as a failed scan. Every early exit clears isLoading, as
                // do the cancel and failure listeners.
                if (code.isBlank()) {
                    error = "Штрихкод не распознан"
                    isLoading = false
                    return@addOnSuccessListener
                }
                scope.launch {
                    analyzeScannedCode(api, code) {
                        analysis = it
                        editItems = emptyList()
                        isEditing = false
                        isLoading = false
                    }
                }
            }
            .addOnCanceledListener { isLoading = false }
            .addOnFailureListener {
                error = it.message ?: "Не удалось открыть сканер штрихкода"
                isLoading = false
            }
    }

    fun newPhotoUri(context: Context): Uri {
        val photoDir = File(context.cacheDir, "images").apply { mkdirs() }
        val photoFile = File.createTempFile("meal-", ".jpg", photoDir)
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = capturedUri ?: return@rememberLauncherForActivityResult
        if (!success) {
            error = "Кадр отменён или камера не вернула фото"
            return@rememberLauncherForActivityResult
        }
        analyze(uri)
    }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        capturedUri = uri
        analyze(uri)
    }

    val requestCameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val uri = newPhotoUri(context)
            // The URI is stored before the camera launches because the camera result reports only
            // success, and its callback reads the photo location from this state.
            capturedUri = uri
            cameraLauncher.launch(uri)
        } else {
            error = "Нет доступа к камере"
        }
    }
}
