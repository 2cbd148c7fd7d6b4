package com.example.calorielens.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.network.MealApi
import kotlinx.coroutines.launch

/**
 * A meal photo from the system photo picker, opened once on entry. pickGalleryPhoto copies it;
 * a photo with a barcode of a known product becomes that product, any other is analysed.
 */
@Composable
fun GalleryExperience(
    onClose: () -> Unit,
    onPhotoSelected: (String, Long) -> Unit,
    onBarcodeResolved: (MealAnalysis) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember(context) { MealApi(context.applicationContext) }
    val status = remember { mutableStateOf("") }
    var pickerOpened by rememberSaveable { mutableStateOf(false) }

    // A dismissed picker returns null and leaves the screen as it is.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        status.value = "Смотрим фото…"
        scope.launch {
            pickGalleryPhoto(context, uri, status, onPhotoSelected, scope, api, onBarcodeResolved)
        }
    }
    fun openPicker() {
        status.value = ""
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    LaunchedEffect(Unit) {
        if (!pickerOpened) {
            pickerOpened = true
            openPicker()
        }
    }

    Column(
        Modifier.fillMaxSize().background(sitoPaper).statusBarsPadding().navigationBarsPadding()
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SitoIconButton(SitoGlyph.Close, onClose)
            Text("Из галереи", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(88.dp).background(sitoCream, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center,
            ) { SitoIcon(SitoGlyph.Gallery, Modifier.size(40.dp), tint = sitoBronze) }
            Text(
                "Выбери фото блюда. Если на фото упаковка со штрихкодом, Sito найдёт продукт по коду.",
                Modifier.padding(top = 18.dp),
                color = sitoSoft,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (status.value.isNotEmpty()) {
                Text(status.value, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SitoButton("Выбрать фото", ::openPicker, leading = SitoGlyph.Gallery)
            SitoButton("Отмена", onClose, primary = false)
        }
    }
}
