package com.example.calorielens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealTotal

// Card with the day's calorie and macro totals, meal count and the first advice line.
@Composable
internal fun DaySummaryCard(
    total: MealTotal,
    mealsCount: Int,
    advice: List<String>
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Сегодня", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                "${total.caloriesKcal.rounded()} ккал",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            // Macros appear in protein, fat, carbs order, matching the labels.
            Text("Б ${total.proteinG.rounded()} г | Ж ${total.fatG.rounded()} г | У ${total.carbsG.rounded()} г")
            // The meal count is passed separately from total, and nothing here checks that the two
            // agree.
            Text("Приемов пищи: $mealsCount")
            // An empty advice list still composes an empty Text, so the card keeps its last row
            // and spacing instead of shrinking.
            Text(advice.firstOrNull() ?: "")
        }
    }
}
