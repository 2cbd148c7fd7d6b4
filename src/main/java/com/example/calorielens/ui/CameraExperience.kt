package com.example.calorielens.ui

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.example.calorielens.capture.normalizeScannedBarcode
import com.example.calorielens.hasPermission
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.network.MealApi
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * A meal photo taken with the system camera (opened once on entry) into files/sito/media, or a
 * product found by its barcode through the Play-services code scanner. A dark screen: the bars
 * turn light-on-dark while it shows and back when it leaves.
 */
@Composable
fun CameraExperience(
    onClose: () -> Unit,
    onCaptured: (String, Long) -> Unit,
    onBarcodeResolved: (MealAnalysis) -> Unit,
    onManualFallback: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val api = remember(context) { MealApi(context.applicationContext) }
    val scannerOptions = remember {
        GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E)
            .enableAutoZoom()
            .build()
    }
    // The target file outlives a recreated activity, since TakePicture reports only success.
    var photoPath by rememberSaveable { mutableStateOf<String?>(null) }
    var cameraOpened by rememberSaveable { mutableStateOf(false) }
    var cameraDenied by remember { mutableStateOf(false) }
    var lookingUp by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    DisposableEffect(view) {
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        InsetsRestoreEffect(controller)
    }

    // A cancelled shot leaves an empty file, which is removed.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = photoPath?.let(::File) ?: return@rememberLauncherForActivityResult
        photoPath = null
        if (taken && file.length() > 0L) {
            onCaptured(file.absolutePath, System.currentTimeMillis())
        } else {
            file.delete()
            message = "Кадр отменён — можно снять ещё раз"
        }
    }
    fun openCamera() {
        val file = File(File(context.filesDir, "sito/media").apply { mkdirs() }, "photo-${UUID.randomUUID()}.jpg")
        photoPath = file.absolutePath
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraDenied = !granted
        if (granted) openCamera()
    }
    fun takePhoto() {
        message = null
        if (hasPermission(context, Manifest.permission.CAMERA)) {
            openCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    LaunchedEffect(Unit) {
        if (!cameraOpened) {
            cameraOpened = true
            takePhoto()
        }
    }

    // A code the catalog knows with its nutrition becomes the product; one without nutrition, an
    // unknown code or a failed lookup leaves a message and the manual entry.
    fun scanBarcode() {
        message = null
        // ML Kit that has not started (no init provider run) cannot give a scanner.
        val scan = try {
            GmsBarcodeScanning.getClient(context, scannerOptions).startScan()
        } catch (_: IllegalStateException) {
            message = "Сканер штрихкода недоступен"
            return
        }
        scan.addOnSuccessListener { barcode ->
            val code = normalizeScannedBarcode(barcode.rawValue)
            if (code == null) {
                message = "Штрихкод не распознан"
                return@addOnSuccessListener
            }
            lookingUp = true
            scope.launch {
                runCatching { api.lookupBarcode(code) }
                    .onSuccess { analysis ->
                        if (analysis.nutritionStatus == "missing") {
                            message = "Код считан, но КБЖУ товара нет в каталоге. Добавь его вручную."
                        } else {
                            onBarcodeResolved(analysis)
                        }
                    }
                    .onFailure { message = (it as? IllegalStateException)?.message ?: "Каталог недоступен. Проверь интернет." }
                lookingUp = false
            }
        }.addOnFailureListener { message = "Не удалось открыть сканер штрихкода" }
    }

    Column(
        Modifier.fillMaxSize().background(sitoInk).statusBarsPadding().navigationBarsPadding()
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SitoIconButton(SitoGlyph.Close, onClose, tint = sitoPaper)
            Text("Камера", Modifier.padding(start = 12.dp), color = sitoPaper, style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(96.dp).background(sitoPaper.copy(alpha = 0.1f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                SitoIcon(if (cameraDenied) SitoGlyph.CameraOff else SitoGlyph.Camera, Modifier.size(44.dp), tint = sitoGold)
            }
            Text(
                if (cameraDenied) {
                    "Нет доступа к камере. Разреши его в настройках телефона или добавь приём по штрихкоду и вручную."
                } else {
                    "Сфотографируй тарелку сверху — Sito разберёт блюдо. Для упаковки отсканируй штрихкод."
                },
                Modifier.padding(top = 18.dp),
                color = sitoPaper.copy(alpha = 0.8f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            val status = if (lookingUp) "Ищем товар по коду…" else message
            status?.let {
                Text(it, Modifier.padding(top = 12.dp), color = sitoGold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SitoButton("Сделать фото", ::takePhoto, primary = false, leading = SitoGlyph.Camera)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SitoButton("Штрихкод", ::scanBarcode, Modifier.weight(1f), primary = false, enabled = !lookingUp, leading = SitoGlyph.Barcode, dense = true)
                SitoButton("Вручную", onManualFallback, Modifier.weight(1f), primary = false, leading = SitoGlyph.Edit, dense = true)
            }
        }
    }
}
