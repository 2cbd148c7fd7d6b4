package com.example.calorielens.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calorielens.model.SitoGoalProfile
import com.example.calorielens.model.dailyTarget
import kotlin.math.roundToInt

// Day summary: the calorie total, the status chip, the segmented progress bar and the macro row.
@Composable
private fun DaySummary(
    kcal: Double,
    protein: Double,
    fat: Double,
    carbs: Double,
    mealCount: Int,
    goalProfile: SitoGoalProfile?,
    onOpenGoal: () -> Unit,
) {
    val target = goalProfile?.let(::dailyTarget)
    val status = resolveDayStatus(
        targetKcal = target?.caloriesKcal,
        eatenKcal = kcal.roundToInt(),
        mealCount = mealCount,
    )
    // Clamped to 0..1 so eating past the target shows a full bar rather than overflowing, e.g.
    // 2600 of 2000 kcal gives 1.3, which becomes 1.
    val progress = target?.let { (kcal / it.caloriesKcal).toFloat().coerceIn(0f, 1f) }
    // The animations and the full layout below are skipped when there is no goal, so the early
    // return has to come before them.
    if (status == SitoDayStatus.NO_GOAL) {
        NoGoalSummary(onOpenGoal)
        return
    }

    // Remembered so each change animates on from the current value instead of restarting; starting
    // at 0 makes the first display count up.
    val animatedProgress = remember { Animatable(0f) }
    val animatedKcal = remember { Animatable(0f) }
    // Keyed on progress: a new value cancels the running animation and continues from wherever it
    // stopped.
    LaunchedEffect(progress) {
        // A null progress, meaning no target, animates the bar to empty.
        animatedProgress.animateTo(progress ?: 0f, tween(620, easing = FastOutSlowInEasing))
    }
    LaunchedEffect(kcal) {
        animatedKcal.animateTo(kcal.toFloat(), tween(520, easing = FastOutSlowInEasing))
    }
    val progressValue = animatedProgress.value
    val segments = 14
    // Rounded to the nearest segment, e.g. 0.5 fills 7 of 14 segments and 0.46 (6.44) fills 6.
    val filledSegments = (progressValue * segments).roundToInt()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole headline row is the tap target for opening the goal, not just the chevron.
        Row(Modifier.fillMaxWidth().clickable(onClick = onOpenGoal), verticalAlignment = Alignment.Bottom) {
            // Shows the animated total rounded on each frame, so the number ticks toward the real
            // kcal.
            Text(
                spacedNumber(animatedKcal.value.roundToInt()),
                style = MaterialTheme.typography.displayLarge,
            )
            if (target != null) {
                Text(
                    " / " + spacedNumber(target.caloriesKcal),
                    modifier = Modifier.padding(start = 5.dp, bottom = 6.dp),
                    color = sitoSoft,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
                )
            }
            Text(
                " ккал",
                modifier = Modifier.padding(bottom = 7.dp),
                color = sitoSoft,
                style = MaterialTheme.typography.titleMedium,
            )
            // Takes the leftover width so the chevron sits at the far end.
            Spacer(Modifier.weight(1f))
            SitoIcon(
                glyph = SitoGlyph.Chevron,
                modifier = Modifier.size(19.dp).padding(bottom = 1.dp),
                tint = sitoSoft,
            )
        }
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .background(sitoInk.copy(alpha = .05f), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .background(status.color(), CircleShape),
            )
            Text(
                status.label,
                modifier = Modifier.padding(start = 7.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Segmented progress bar: filled segments follow the animated progress.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (index in 0 until segments) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(6.dp)
                        .background(
                            color = if (index < filledSegments) sitoInk else sitoLine,
                            shape = RoundedCornerShape(4.dp),
                        ),
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(sitoLine),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            NutrientValue("Белки", protein)
            NutrientValue("Жиры", fat)
            NutrientValue("Углеводы", carbs)
        }
        HorizontalDivider(Modifier.padding(top = 24.dp), color = sitoLine)
    }
}
