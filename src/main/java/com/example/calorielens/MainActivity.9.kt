package com.example.calorielens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.model.MealItem
import com.example.calorielens.model.MealTotal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Composable
private fun DailyTracker(savedMeals: List<SavedMeal>, total: MealTotal, advice: List<String>) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Трек за день", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("${total.caloriesKcal.rounded()} ккал за сегодня")
            Text("Б ${total.proteinG.rounded()} г | Ж ${total.fatG.rounded()} г | У ${total.carbsG.rounded()} г")
            advice.forEach { Text(it) }
            Spacer(Modifier.height(4.dp))
            if (savedMeals.isEmpty()) {
                Text("Пока нет сохраненных приемов пищи.")
            } else {
                savedMeals.forEach { meal ->
                    val title = meal.analysis.items.firstOrNull()?.name ?: "Прием пищи"
                    Text("$title - ${meal.analysis.total.caloriesKcal.rounded()} ккал")
                }
            }
        }
    }
}

/**
 * An empty list gives all four totals as zero.
 */
private fun combineMeals(meals: List<MealAnalysis>): MealTotal {
    return MealTotal(
        caloriesKcal = meals.sumOf { it.total.caloriesKcal },
        proteinG = meals.sumOf { it.total.proteinG },
        fatG = meals.sumOf { it.total.fatG },
        carbsG = meals.sumOf { it.total.carbsG },
    )
}

/**
 * Totals are recomputed from the items, so they always match the edited values; for example, items
 * of 120 and 80 kcal give 200 kcal.
 */
private fun buildAnalysisFromItems(items: List<MealItem>, notes: String): MealAnalysis {
    val total = MealTotal(
        caloriesKcal = items.sumOf { it.caloriesKcal },
        proteinG = items.sumOf { it.proteinG },
        fatG = items.sumOf { it.fatG },
        carbsG = items.sumOf { it.carbsG },
    )
    // Average item confidence; an empty list averages to NaN, which falls back to 0.7.
    val confidence = items.map { it.confidence }.average().takeIf { !it.isNaN() } ?: 0.7
    return MealAnalysis(
        items = items,
        total = total,
        confidence = confidence,
        notes = notes.ifBlank { "Сохранено после ручной проверки." },
    )
}

/**
 * Every nutrient is zero, so the zero total matches the sum of the single item until the user
 * fills in the values.
 */
private fun barcodeDraft(code: String): MealAnalysis {
    return MealAnalysis(
        items = listOf(
            MealItem(
                name = "Продукт $code",
                estimatedWeightG = 100.0,
                caloriesKcal = 0.0,
                proteinG = 0.0,
                fatG = 0.0,
                carbsG = 0.0,
                confidence = 0.5,
            )
        ),
        total = MealTotal(0.0, 0.0, 0.0, 0.0),
        confidence = 0.5,
        notes = "Штрихкод распознан. Заполни данные с упаковки или подключи базу продуктов.",
    )
}

/**
 * Confidence 0.7 matches the fallback used when averaging an empty item list.
 */
private fun emptyMealItem(): MealItem = MealItem(
    name = "",
    estimatedWeightG = 100.0,
    caloriesKcal = 0.0,
    proteinG = 0.0,
    fatG = 0.0,
    carbsG = 0.0,
    confidence = 0.7,
)

private val storageJson = Json {
    // Extra keys in the stored JSON are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    prettyPrint = true
}

private suspend fun loadTodayMeals(context: Context): List<SavedMeal> = withContext(Dispatchers.IO) {
    val file = mealsFile(context)
    if (!file.exists()) return@withContext emptyList()

    // A missing entry in a corrupt or unreadable file yields an empty list instead of throwing,
    // and meals from earlier days are dropped on read as well.
    runCatching {
        storageJson.decodeFromString<List<SavedMeal>>(file.readText())
            .filter { it.createdAtMillis.isToday() }
    }.getOrDefault(emptyList())
}

// Only today's meals are written back; older entries are dropped from the file.
private suspend fun saveMeals(context: Context, meals: List<SavedMeal>) = withContext(Dispatchers.IO) {
    // writeText replaces the whole file, so the list passed in must hold every meal to keep for
    // today.
    mealsFile(context).writeText(
        storageJson.encodeToString(meals.filter { it.createdAtMillis.isToday() })
    )
}
