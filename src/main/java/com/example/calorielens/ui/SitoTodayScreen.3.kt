package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.NutrientValue(
    label: String,
    current: Double,
) {
    // Modifier order matters here: background comes before padding, so the vertical padding is
    // painted with sitoPaper too. weight(1f) needs RowScope, which is why this is a RowScope
    // extension, and it gives each cell an equal share of the row's width.
    Column(
        modifier = Modifier
            .weight(1f)
            .background(sitoPaper)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Bottom alignment keeps the small unit on the baseline side of the larger number. The
        // unit's 1.dp bottom padding nudges it up slightly.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = rounded(current),
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp),
            )

            // The unit is always grams, whatever the label says. The leading space separates it
            // from the number.
            Text(
                text = " г",
                color = sitoSoft,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 1.dp),
            )
        }
        Text(
            text = label,
            color = sitoSoft,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

@Composable
private fun NoGoalSummary(onOpenGoal: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Пока без ориентира",
            style = MaterialTheme.typography.titleLarge,
        )
        // The width cap of 280.dp keeps lines short even on wide screens.
        Text(
            text = "Рассчитаем дневной ориентир по паре вопросов. Это займёт минуту, а числа всегда можно поправить.",
            style = MaterialTheme.typography.bodyLarge,
            color = sitoSoft,
            modifier = Modifier
                .padding(top = 4.dp)
                .widthIn(max = 280.dp),
        )
        SitoButton(
            text = "Рассчитать ориентир",
            onClick = onOpenGoal,
            modifier = Modifier.padding(top = 16.dp),
            dense = true,
            trailing = SitoGlyph.Chevron,
            wrapContent = true,
        )
        HorizontalDivider(
            modifier = Modifier.padding(top = 24.dp),
            color = sitoLine,
        )
    }
}

/**
 * There is no else branch, so adding a SitoDayStatus value fails to compile until it is given a
 * color here.
 */
private fun SitoDayStatus.color(): Color = when (this) {
    SitoDayStatus.DAY_STARTED,
    SitoDayStatus.IN_RHYTHM -> sitoPositive
    SitoDayStatus.NEAR_GOAL,
    SitoDayStatus.GOAL_REACHED -> sitoSand
    SitoDayStatus.OVER_GOAL -> sitoCoral
    SitoDayStatus.NO_GOAL -> sitoSoft
}
