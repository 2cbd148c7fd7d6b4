package com.example.calorielens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.model.DayNutritionSummary
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.SitoGoalProfile

import java.time.LocalTime

/**
 * Renders the whole Today header as one lazy-list item, and the receiver scope is not used.
 */
internal class TodayFeedItemContent(
    private val bleState: BleConnectionState,
    private val onOpenDevice: () -> Unit,
    private val summary: DayNutritionSummary,
    private val goalProfile: SitoGoalProfile?,
    private val onOpenGoal: () -> Unit,
    private val records: List<MealRecord>,
    private val onOpenYou: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // The weight lets the date column take the spare width, so the settings button stays
            // at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    todayWeekdayLabel(),
                    color = SitoSoft,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    todayShortDateLabel(),
                    style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.padding(top = 1.dp),
                )
                Text(
                    dayHeaderAdvice(LocalTime.now().hour),
                    color = SitoSoft,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .widthIn(max = 255.dp),
                )
            }
            SitoIconButton(
                SitoGlyph.Settings,
                onOpenYou,
                Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.height(20.dp))
        DeviceLine(bleState, onOpenDevice)
        Spacer(Modifier.height(24.dp))
        // Totals are passed as plain numbers, and goalProfile may be null when no goal is set.
        DaySummary(
            summary.total.caloriesKcal,
            summary.total.proteinG,
            summary.total.fatG,
            summary.total.carbsG,
            summary.mealCount,
            goalProfile,
            onOpenGoal,
        )
        Spacer(Modifier.height(24.dp))
        // Gets the full record list, not only today's meals.
        WeekRhythm(records, goalProfile)
        Spacer(Modifier.height(28.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes todayFeedLabel to the right end of the row.
            Text(
                "Твоя лента",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                todayFeedLabel(),
                color = SitoSoft,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Keeps a gap between the header and the feed items that follow it.
        Spacer(Modifier.height(18.dp))
    }
}
