package com.example.calorielens.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.daySummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

// Diary screen: every meal, newest day first, each day under its date with the day's count and
// calories. A row opens the meal; its trash button deletes it.
@Composable
fun DiaryExperience(
    records: List<MealRecord>,
    onRecordClick: (MealRecord) -> Unit,
    onDeleteRequested: (MealRecord) -> Unit,
    onTodayClick: () -> Unit,
    onStatsClick: () -> Unit,
    onAddRequested: () -> Unit,
) {
    val days = remember(records) { diaryDays(records) }
    // The diary is the current tab, so its own tab action does nothing.
    ScaffoldFrame(
        active = ExperienceScreen.DIARY,
        onToday = onTodayClick,
        onDiary = {},
        onYou = onStatsClick,
        onAdd = onAddRequested,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 112.dp),
        ) {
            item {
                Text("Дневник", style = MaterialTheme.typography.headlineLarge)
                Text(
                    if (records.isEmpty()) "Записей пока нет" else "${records.size} ${pluralMeals(records.size)} в дневнике",
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    color = sitoSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            days.forEach { day ->
                // Dates are unique among the days, and "day:" keeps them apart from record ids.
                item(key = "day:${day.date}") {
                    Row(Modifier.padding(top = 20.dp, bottom = 2.dp), verticalAlignment = Alignment.Bottom) {
                        Text(day.label, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        Text(day.summaryLine(), color = sitoSoft, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider(Modifier.padding(top = 8.dp), color = sitoLine)
                }
                items(day.records, key = { it.id }) { record ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { MealTimelineRow(record, onRecordClick) }
                        SitoIconButton(SitoGlyph.Trash, { onDeleteRequested(record) }, Modifier.padding(start = 6.dp), tint = sitoCoral)
                    }
                }
            }
        }
    }
}

// One diary day: its calendar date, its heading and its meals, newest first.
internal data class DiaryDay(val date: LocalDate, val label: String, val records: List<MealRecord>)

/**
 * Groups meals by the calendar day they were captured on in the device's zone, newest day and
 * newest meal first. Days of different years stay apart even though dayLabel leaves the year out.
 * Today's heading reads "Сегодня".
 */
internal fun diaryDays(records: List<MealRecord>): List<DiaryDay> =
    records
        .sortedByDescending { it.capturedAtMillis }
        .groupBy { Instant.ofEpochMilli(it.capturedAtMillis).atZone(ZoneId.systemDefault()).toLocalDate() }
        .map { (date, dayRecords) ->
            val first = dayRecords.first().capturedAtMillis
            DiaryDay(date, if (first.isToday()) "Сегодня" else first.dayLabel(), dayRecords)
        }

// For example "3 приёма · 1 250 ккал"; calories count as in the Today summary.
internal fun DiaryDay.summaryLine(): String =
    "${records.size} ${pluralMeals(records.size)} · " +
        records.daySummary().total.caloriesKcal.roundToInt().spacedNumber() + " ккал"
