package com.example.calorielens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealItem

// Shows one editable meal item: its name, weight, calorie and nutrient fields and a delete button.
@Composable
private fun EditableMealItem(
    item: MealItem,
    onChange: (MealItem) -> Unit,
    onDelete: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each keystroke only passes a copy with the new name to onChange; the caller must store
        // that copy and recompose, or the typed text is dropped.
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
            // Equal weight(1f) splits the row evenly: two fields take half its width each.
            NumberField(Modifier.weight(1f), "Граммы", item.estimatedWeightG) { onChange(item.copy(estimatedWeightG = it)) }
            NumberField(Modifier.weight(1f), "Ккал", item.caloriesKcal) { onChange(item.copy(caloriesKcal = it)) }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Three equal weights give each nutrient field a third of the row.
            NumberField(Modifier.weight(1f), "Белки", item.proteinG) { onChange(item.copy(proteinG = it)) }
            NumberField(Modifier.weight(1f), "Жиры", item.fatG) { onChange(item.copy(fatG = it)) }
            NumberField(Modifier.weight(1f), "Углев.", item.carbsG) { onChange(item.copy(carbsG = it)) }
        }
        // Removing the item is left to onDelete's caller.
        TextButton(onClick = onDelete) { Text("Удалить") }
    }
}
