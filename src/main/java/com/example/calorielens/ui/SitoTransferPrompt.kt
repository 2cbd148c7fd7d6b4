/*
 * Shows a rounded card asking whether this phone should become the diary's primary device.
 * Confirming goes straight to the view model, while "later" only sets the caller-owned dismissal
 * flag to true.
 */
package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.calorielens.SitoViewModel

@Composable
internal fun SitoTransferPrompt(viewModel: SitoViewModel, transferPromptDismissed: MutableState<Boolean>) {
    // Padding comes after background, so the 20 dp inset sits inside the rounded paper fill.
    Column(Modifier.fillMaxWidth().background(sitoPaper, RoundedCornerShape(20.dp)).padding(20.dp)) {
        Text("Сделать этот телефон основным?", style = MaterialTheme.typography.headlineMedium)
        // Tells the user that entries are restored here and that the old phone stops sending
        // changes. The bottom padding separates this text from the buttons.
        Text("Дневник уже привязан к другому телефону. Здесь восстановятся записи, а прежний телефон перейдёт в режим без отправки изменений.", Modifier.padding(top = 10.dp, bottom = 22.dp), color = sitoSoft, style = MaterialTheme.typography.bodyLarge)
        // The second button gets a 10 dp top gap from the first and is passed false as its fourth
        // argument.
        SitoButton("Сделать основным", viewModel::confirmDiaryWriterTransfer, Modifier.fillMaxWidth()); SitoButton("Позже", { transferPromptDismissed.value = true }, Modifier.fillMaxWidth().padding(top = 10.dp), false)
    }
}
