package com.example.calorielens

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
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

// ── Main screen composable ─────────────────────────────────────────────

@Composable
private fun HomeScreen() {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // The application context keeps the API client from holding the Activity. The client is
    // rebuilt only if the context changes.
    val mealApi = remember(context) { MealApi(context.applicationContext) }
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

    var capturedUri by remember { mutableStateOf<Uri?>(null) }
    var analysis by remember { mutableStateOf<MealAnalysis?>(null) }
    var editItems by remember { mutableStateOf<List<MealAnalysis>>(emptyList()) }
    var isEditing by remember { mutableStateOf(false) }
    var savedMeals by remember { mutableStateOf<List<SavedMeal>>(emptyList()) }
    var showTracker by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var bleState by remember { mutableStateOf(BleConnectionState.Idle) }
    var pendantMedia by remember { mutableStateOf<List<StoredPendantMedia>>(emptyList()) }
    val bleClient = remember {
        BlePingClient(
            context = context.applicationContext,
            onState = { state -> bleState = state },
            onMedia = { media, onStored ->
                scope.launch {
                    // The current pendantMedia list is read as existingMedia and the merged result
                    // replaces the state, so media stored earlier is carried over. The save runs
                    // on the IO dispatcher.
                    pendantMedia = withContext(Dispatchers.IO) {
                        savePendantMedia(
                            context = context,
                            existingMedia = pendantMedia,
                            media = media
                        )
                    }
                    // onStored runs only after the save has finished and the state is updated. If
                    // savePendantMedia throws, it is never called.
                    onStored()
                }.invokeOnCompletion { cause ->
                    cause?.let {
                        // Any completion cause, including cancellation, is shown as its class
                        // name. The fallback text covers classes whose simple name is blank.
                        error = it::class.java.simpleName.ifBlank { "pendant media" }
                    }
                }
            }
        )
    }
    // The BLE client is disconnected when this screen leaves composition.
    DisposableEffect(bleClient) {
        onDispose { bleClient.disconnect() }
    }
    val bluetoothPermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val allGranted = granted.values.all { it }
        // Bluetooth starts only if every requested permission was granted. An empty result map
        // also counts as all granted.
        if (allGranted) {
            error = null
            bleClient.start()
        } else {
            error = context.getString(R.string.bluetooth_permission_denied)
        }
    }

    // Saved meals and pendant media are loaded once each time this screen enters composition.
    LaunchedEffect(Unit) {
        savedMeals = loadTodayMeals(context)
        pendantMedia = loadPendantMedia(context)
    }

    val todayMeals = savedMeals
    // The total is recomputed only when savedMeals is replaced by a new list, which every save
    // does.
    val dayTotal = remember(todayMeals) {
        combineMeals(todayMeals.map { it.analysis })
    }
    val advice = remember(dayTotal, todayMeals) {
        nutritionAdvice(dayTotal, todayMeals.size)
    }

    // Earlier results and errors are cleared before the request, so a stale analysis never shows
    // beside the loading state.
    fun analyze(uri: Uri) {
        scope.launch {
            isLoading = true
            error = null
            analysis = null
            isEditing = false
            try {
                val result = mealApi.analyzeMealImage(context, uri)
                analysis = result.meal
                showTracker = false
            } catch (e: Exception) {
                // Cancellation is rethrown so the scope can stop when the screen leaves
                // composition, rather than being shown as an analysis error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                error = buildString {
                    append(context.getString(R.string.analysis_failed))
                    // The exception class name is preferred, and the message is used only when
                    // that name is blank. For example, an IOException gives "<analysis_failed>
                    // (IOException)". If both are blank, no parentheses are added.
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

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { didCapture ->
        val uri = capturedUri
        // Analysis runs only when the camera reports a capture and a target URI was recorded.
        if (didCapture && uri != null) analyze(uri)
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val uri = createImageUri(context)
            // The URI is kept in state before the camera opens, because the TakePicture result
            // only reports success and not the location.
            capturedUri = uri
            cameraLauncher.launch(uri)
        } else {
            error = context.getString(R.string.camera_permission_denied)
        }
    }

    // A null URI means the picker was dismissed, so nothing happens.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) analyze(uri)
    }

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
                            // A barcode without a raw value is sent to analyzeBarcode as an empty
                            // string.
                            scope.launch {
                                isLoading = true
                                error = null
                                analysis = null
                                editItems = emptyList()
                                isEditing = false
                                try {
                                    val result = mealApi.analyzeBarcode(code)
                                    analysis = result.meal
                                    showTracker = false
                                } catch (e: Exception) {
                                    // Cancellation is rethrown here too, so a cancelled scope is
                                    // never reported as a failed scan.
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

        if (isLoading) {
            item { HomeLoading() }
        }

        error?.let { message ->
            item { HomeError(message) }
        }

        analysis?.let { value ->
            item {
                // A saved meal is put at the front of the list, so the newest is first. The list
                // is updated before the disk write finishes, so the UI does not wait for storage.
                HomeAnalysis(
                    analysis = value,
                    isEditing = isEditing,
                    editItems = editItems,
                    onEditingChange = { isEditing = it },
                    onEditItemsChange = { editItems = it },
                    onSave = { scanResult ->
                        val savedMeal = SavedMeal(
                            id = System.currentTimeMillis(),
                            createdAtMillis = System.currentTimeMillis(),
                            analysis = scanResult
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
