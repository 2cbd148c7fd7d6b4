package com.example.calorielens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealItem

// The numeric input field, the meal item summary card, and the helpers that build
// edited copies of a meal item from a single changed value.
private fun MealItem.withProtein(value: Double): MealItem {
    // Only protein changes; calories keep their previous value, as with the fat and carbs copies
    // below.
    return copy(proteinG = value)
}

private fun MealItem.withFat(value: Double): MealItem {
    return copy(fatG = value)
}

private fun MealItem.withCarbs(value: Double): MealItem {
    return copy(carbsG = value)
}

@Composable
private fun NumberField(
    modifier: Modifier,
    label: String,
    value: Double,
    onValueChange: (Double) -> Unit
) {
    // The field shows text rebuilt from the stored number rather than the raw keystrokes, so input
    // the number cannot reproduce is replaced once the caller stores the parsed value.
    TextField(
        value = value.inputText(),
        // Unparseable input is treated as zero
        onValueChange = { raw -> onValueChange(raw.toDoubleOrNull() ?: 0.0) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
}

@Composable
private fun MealItemSummary(item: MealItem) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(item.name, fontWeight = FontWeight.SemiBold)
            Text("${item.estimatedWeightG.rounded()} г, ${item.caloriesKcal.rounded()} ккал")
            Text("Б ${item.proteinG.rounded()} г | Ж ${item.fatG.rounded()} г | У ${item.carbsG.rounded()} г")
            // Confidence is treated as a fraction, so 0.87 is shown as 87%.
            Text("Уверенность ${(item.confidence * 100).rounded()}%")
        }
    }
}
