package com.example.calorielens.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.calorielens.capture.normalizeScannedBarcode
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.network.MealApi
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun pickGalleryPhoto(
    context: Context,
    uri: Uri,
    status: MutableState<String>,
    onSaved: (String, Long) -> Unit,
    scope: CoroutineScope,
    api: MealApi,
    onBarcodeAdded: (MealAnalysis) -> Unit,
) {
    // If the copy throws or returns null, the status is set and no callback runs.
    val file = runCatching { copyGalleryPhoto(context, uri) }.getOrNull() ?: run {
        status.value = "Не удалось прочитать фото"
        return
    }
    // ML Kit that has not started (its init provider has not run, as on a JVM test host) gives no
    // scanner: the photo is then analysed as a photo, as after a failed scan.
    val scanner = runCatching {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_UPC_E,
                    Barcode.FORMAT_DATA_MATRIX,
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_ITF,
                )
                .build(),
        )
    }.getOrElse {
        onSaved(file.absolutePath, System.currentTimeMillis())
        return
    }
    // Scans the picked uri, while every callback receives the copied file's path.
    scanner.process(InputImage.fromFilePath(context, uri))
        .addOnSuccessListener { codes ->
            val barcode = codes.asSequence()
                .mapNotNull { normalizeScannedBarcode(it.rawValue) }
                .firstOrNull()
            // Each path closes the scanner and ends in either onSaved or onBarcodeAdded.
            if (barcode == null) {
                scanner.close()
                onSaved(file.absolutePath, System.currentTimeMillis())
                return@addOnSuccessListener
            }

            scope.launch {
                runCatching { api.lookupBarcode(barcode) }
                    .onSuccess { analysis ->
                        scanner.close()
                        // A lookup that finds no nutrition falls back to saving the photo, as does
                        // a failed lookup.
                        if (analysis.nutritionStatus == "missing") {
                            onSaved(file.absolutePath, System.currentTimeMillis())
                        } else {
                            // The product comes from the barcode, so the copied photo is not kept.
                            file.delete()
                            onBarcodeAdded(analysis)
                        }
                    }
                    .onFailure {
                        scanner.close()
                        onSaved(file.absolutePath, System.currentTimeMillis())
                    }
            }
        }
        .addOnFailureListener {
            scanner.close()
            onSaved(file.absolutePath, System.currentTimeMillis())
        }
}

/**
 * Copies the picked photo into the app's media folder (files/sito/media), so the meal keeps it
 * after the picker's read grant ends. Null when the uri gives nothing to read.
 */
internal suspend fun copyGalleryPhoto(context: Context, uri: Uri): File? = withContext(Dispatchers.IO) {
    val directory = File(context.filesDir, "sito/media").apply { mkdirs() }
    val file = File(directory, "gallery-${UUID.randomUUID()}.jpg")
    val input = context.contentResolver.openInputStream(uri) ?: return@withContext null
    input.use { source -> file.outputStream().use { source.copyTo(it) } }
    file.takeIf { it.length() > 0L } ?: run {
        file.delete()
        null
    }
}
