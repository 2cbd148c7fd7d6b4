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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val scanner = BarcodeScanning.getClient(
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
