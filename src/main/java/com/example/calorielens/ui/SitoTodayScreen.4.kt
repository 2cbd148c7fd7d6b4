package com.example.calorielens.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.SitoGoalProfile
import com.example.calorielens.model.daySummary
import com.example.calorielens.model.dailyTarget
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Week rhythm card: the weekly title row, seven day bars with their labels and the advice line.
@Composable
private fun WeekRhythm(
    records: List<MealRecord>,
    goalProfile: SitoGoalProfile?
) {
    val target = goalProfile?.let(::dailyTarget)?.caloriesKcal?.toDouble()
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    // Regrouped only when records changes, using the zone read on that pass.
    val byDay = remember(records) {
        records.groupBy {
            Instant.ofEpochMilli(it.capturedAtMillis).atZone(zone).toLocalDate()
        }.mapValues { (_, dayRecords) -> daySummary(dayRecords).total.caloriesKcal }
    }
    // dayOfWeek runs from 1 (Monday) to 7 (Sunday). Wednesday subtracts 2 days.
    val weekDays = remember(today) {
        // Monday of the current week
        val weekStart = today.minusDays((today.dayOfWeek.value - 1).toLong())
        (0..6).map { weekStart.plusDays(it.toLong()) }
    }
    // Holds only days of this week that have records, so the scale and the day count ignore other
    // weeks.
    val weekValues = weekDays.mapNotNull { date -> byDay[date] }
    // Scale is the daily target when it is positive, otherwise this week's largest total (at least
    // 1.0), otherwise 1.0, so the bar division never divides by zero.
    val scale = target?.takeIf { it > 0 } ?: weekValues.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
    var barsVisible by remember { mutableStateOf(false) }

    // Runs once per entry into composition, after the first frame has shown the 4dp bars, so the
    // growth animation plays.
    LaunchedEffect(Unit) { barsVisible = true }

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                "Ритм недели",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "без давления",
                color = sitoSoft,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(76.dp)
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            weekDays.forEachIndexed { index, date ->
                val value = byDay[date] ?: 0.0
                // Empty days get a fixed 6dp stub. Other days map to 10–40dp, capped at the scale,
                // so with scale 2000, 1000 kcal gives 25dp and 3000 kcal gives 40dp.
                val targetHeight = if (value == 0.0) {
                    6.dp
                } else {
                    (10.0 + ((value / scale).coerceIn(0.0, 1.0) * 30.0)).dp
                }
                // Bars start at 4dp and grow once barsVisible flips. Each bar waits 45ms more than
                // the previous one, so Sunday (index 6) starts after 340ms.
                val animatedBarHeight by animateDpAsState(
                    targetValue = if (barsVisible) targetHeight else 4.dp,
                    animationSpec = tween(
                        durationMillis = 420,
                        delayMillis = 70 + index * 45,
                        easing = FastOutSlowInEasing
                    ),
                    label = "weekBarHeight"
                )
                val isToday = date == today
                // Branch order matters: today with data, then any day with data, then an empty
                // today.
                val barColor = when {
                    isToday && value > 0.0 -> sitoGold
                    value > 0.0 -> sitoInk
                    isToday -> sitoGold.copy(alpha = 0.32f)
                    else -> sitoFog
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            if (isToday) {
                                ConnectionPulse(Modifier.padding(bottom = 4.dp))
                            }
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(animatedBarHeight)
                                    .background(
                                        barColor,
                                        RoundedCornerShape(5.dp)
                                    )
                            )
                        }
                    }
                    val day = date.format(DateTimeFormatter.ofPattern("EE", Locale("ru")))
                        .replaceFirstChar { it.uppercase() }
                    Text(
                        day,
                        Modifier.padding(top = 7.dp),
                        color = if (isToday) sitoInk else sitoSoft,
                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // Days whose records total 0 kcal are not counted.
        val daysWithEntries = weekValues.count { it > 0.0 }
        val advice = weekRhythmAdvice(daysWithEntries)
        Text(
            advice,
            Modifier.padding(top = 10.dp),
            color = sitoSoft,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
