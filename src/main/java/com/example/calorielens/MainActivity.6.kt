package com.example.calorielens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealAnalysis

fun playingIdValue(playingId: MutableState<String?>): String? = playingId.value

/**
 * Writing the state value recomposes every composable that reads it.
 */
private fun setPlayingId(playingId: MutableState<String?>, value: String?) {
    playingId.value = value
}

private fun selectedPhotoValue(selectedPhoto: MutableState<StoredPendantMedia?>): StoredPendantMedia? = selectedPhoto.value

fun setSelectedPhoto(selectedPhoto: MutableState<StoredPendantMedia?>, value: StoredPendantMedia?) {
    selectedPhoto.value = value
}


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
            // Totals are read from analysis.total and are not summed from items here.
            Text("${analysis.total.caloriesKcal.rounded()} ккал", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "Белки ${analysis.total.proteinG.rounded()} г | Жиры ${analysis.total.fatG.rounded()} г | Углеводы ${analysis.total.carbsG.rounded()} г"
            )
            // Confidence is a fraction scaled to a percentage, so 0.87 is shown as 87%.
            Text("Уверенность ${(analysis.confidence * 100).rounded()}%")
            // Blank notes are skipped so no empty Text gets its own 10 dp gap in the column.
            if (analysis.notes.isNotBlank()) Text(analysis.notes)
            // One summary per item; an empty list adds nothing.
            analysis.items.forEach { item -> MealItemSummary(item) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons only call the caller's callbacks; this card keeps no state.
                Button(onClick = onConfirm) { Text("Сохранить") }
                OutlinedButton(onClick = onEdit) { Text("Изменить") }
            }
        }
    }
}
