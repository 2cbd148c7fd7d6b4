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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealItem

/**
 * Stateless editor: the caller owns the item list and must apply every change, add and delete
 * passed back through these callbacks.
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
            // Callbacks address items by list position, captured on each pass; after a delete the
            // later items shift down one, and the next recomposition rebinds them to their new
            // indices.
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
                // Saving is disabled while the list is empty, so a meal with no items can't be
                // saved from here; cancel stays enabled either way.
                Button(onClick = onSave, enabled = items.isNotEmpty()) { Text("Сохранить прием пищи") }
                OutlinedButton(onClick = onCancel) { Text("Оставить как есть") }
            }
        }
    }
}
