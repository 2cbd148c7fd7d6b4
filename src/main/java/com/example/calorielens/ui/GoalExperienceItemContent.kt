package com.example.calorielens.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope
import com.example.calorielens.model.DailyNutritionTarget
import com.example.calorielens.model.SitoActivity
import com.example.calorielens.model.SitoGoalPace
import com.example.calorielens.model.SitoSex
import com.example.calorielens.model.SitoWeightGoal

/**
 * Holds the screen's MutableStates plus values the caller derives from them (errors, preview,
 * allInputsValid, calculationText). The code here only writes to the states; the derived values
 * are read as they were when this instance was built. The four manual errors are nullable, while
 * the other field errors are plain Strings.
 */
private class GoalExperienceItemContent(
    private val onBack: () -> Unit,
    private val preview: DailyNutritionTarget,
    private val sexState: MutableState<SitoSex>,
    private val ageState: MutableState<String>,
    private val ageError: String,
    private val heightState: MutableState<String>,
    private val heightError: String,
    private val currentWeightState: MutableState<String>,
    private val currentWeightError: String,
    private val targetWeightState: MutableState<String>,
    private val targetWeightError: String,
    private val activityState: MutableState<SitoActivity>,
    private val activityDescription: String,
    private val weightGoalState: MutableState<SitoWeightGoal>,
    private val paceState: MutableState<SitoGoalPace>,
    private val allInputsValid: Boolean,
    private val calculationText: String,
    private val uriHandler: UriHandler,
    private val manualCaloriesState: MutableState<String>,
    private val manualCaloriesError: String?,
    private val manualProteinState: MutableState<String>,
    private val manualProteinError: String?,
    private val manualFatState: MutableState<String>,
    private val manualFatError: String?,
    private val manualCarbsState: MutableState<String>,
    private val manualCarbsError: String?,
    private val manualSectionOpen: Boolean,
    private val manualExpandedState: MutableState<Boolean>,
) {
    /**
     * Extension on LazyItemScope, so it can only be called inside a lazy list item. It adds its
     * children directly to the caller's layout, with no Column of its own.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SitoIconButton(SitoGlyph.Back, onBack)
            Text(
                text = "Моя цель",
                modifier = Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        // Shows the preview target passed in by the caller. Nothing on this page recalculates it.
        GoalSummaryCard(preview.caloriesKcal, preview.proteinG, preview.fatG, preview.carbsG)

        // #region FLAT PAGE
        GoalChoice(
            label = "Пол",
            options = listOf("Мужской" to SitoSex.MALE, "Женский" to SitoSex.FEMALE),
            selected = sexState.value,
            onSelect = { sexState.value = it },
        )

        // Each of the three fields gets weight(1f), an equal third of the row. Top alignment keeps
        // their labels level when one field grows taller to show its error.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CompactGoalField(
                label = "Возраст",
                value = ageState.value,
                error = ageError,
                onValueChange = { ageState.value = it },
                modifier = Modifier.weight(1f),
            )
            CompactGoalField(
                label = "Рост, см",
                value = heightState.value,
                error = heightError,
                onValueChange = { heightState.value = it },
                modifier = Modifier.weight(1f),
            )
            CompactGoalField(
                label = "Вес, кг",
                value = currentWeightState.value,
                error = currentWeightError,
                onValueChange = { currentWeightState.value = it },
                modifier = Modifier.weight(1f),
            )
        }

        GoalField("Желаемый вес, кг", targetWeightState.value, targetWeightError) { targetWeightState.value = it }
        Text(
            text = "Желаемый вес сохраняется как цель, но не меняет расчёт без выбранного срока.",
            modifier = Modifier.padding(top = 6.dp),
            color = SitoSoft,
            style = MaterialTheme.typography.bodySmall,
        )

        // Each label pairs with one SitoActivity value. The explanatory text under this choice is
        // activityDescription, which the caller supplies.
        GoalChoice(
            label = "Активность",
            options = listOf(
                "Сидячая" to SitoActivity.INACTIVE,
                "Лёгкая" to SitoActivity.LOW_ACTIVE,
                "Средняя" to SitoActivity.ACTIVE,
                "Высокая" to SitoActivity.VERY_ACTIVE,
            ),
            selected = activityState.value,
            onSelect = { activityState.value = it },
        )
        Text(
            text = activityDescription,
            modifier = Modifier.padding(top = 7.dp),
            color = SitoSoft,
            style = MaterialTheme.typography.bodySmall,
        )

        GoalChoice(
            label = "Цель",
            options = listOf(
                "Снизить" to SitoWeightGoal.LOSE,
                "Поддерживать" to SitoWeightGoal.MAINTAIN,
                "Набрать" to SitoWeightGoal.GAIN,
            ),
            selected = weightGoalState.value,
            onSelect = { weightGoalState.value = it },
        )

        // Pace is hidden for MAINTAIN, but paceState keeps its last value and shows it again when
        // LOSE or GAIN is picked.
        if (weightGoalState.value != SitoWeightGoal.MAINTAIN) {
            GoalChoice(
                label = "Темп",
                options = listOf(
                    "Мягко" to SitoGoalPace.GENTLE,
                    "Быстрее" to SitoGoalPace.STEADY,
                ),
                selected = paceState.value,
                onSelect = { paceState.value = it },
            )
        }

        // #region Calculation summary and warnings
        if (allInputsValid) {
            // Shown only when allInputsValid is true. Otherwise the coral prompt below takes the
            // same 18 dp slot, so the page never shows a calculation next to flagged inputs.
            Text(
                text = calculationText,
                modifier = Modifier.padding(top = 18.dp),
                color = SitoSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "Миффлин — Сан-Жеор, поддержание × активность.",
                modifier = Modifier.padding(top = 2.dp),
                color = SitoSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                text = "Исправь отмеченные значения, чтобы получить расчёт.",
                modifier = Modifier.padding(top = 18.dp),
                color = SitoCoral,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // #endregion

        TextButton(
            onClick = { uriHandler.openUri("https://www.niddk.nih.gov/bwp") },
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
        ) {
            Text(
                "12 Sito · NIDDK Body Weight Planner, дата проверки 31.01.2026.",
                textDecoration = TextDecoration.Underline,
                color = SitoSoft,
            )
        }
        Text(
            text = "Для взрослых 19+. Беременность и грудное вскармливание требуют отдельного расчёта.",
            modifier = Modifier.padding(bottom = 14.dp),
            color = SitoSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        // #endregion

        // #region FLAT PAGE Advanced Manual Override Section
        HorizontalDivider(color = SitoLine)
        
        // Follows manualSectionOpen, turning the chevron from 0° to 90° over 160 ms; closing runs
        // the same tween back to 0°.
        val chevronRotation by animateFloatAsState(
            targetValue = if (manualSectionOpen) 90f else 0f,
            animationSpec = tween(160, easing = FastOutSlowInEasing),
            label = "manualSectionChevron"
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { manualExpandedState.value = !manualSectionOpen }
                .padding(top = 18.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Настроить вручную · необязательно",
                modifier = Modifier.weight(1f),
                color = SitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            SitoIcon(
                glyph = SitoGlyph.Chevron,
                modifier = Modifier.size(18.dp).rotate(chevronRotation),
                tint = SitoSoft
            )
        }

        // The manual fields leave composition when the section is collapsed, but their text lives
        // in the MutableStates passed in, so typed values are still there when it reopens.
        if (manualSectionOpen) {
            GoalField("Калории", manualCaloriesState.value, manualCaloriesError) { manualCaloriesState.value = it }
            GoalField("Белки, г", manualProteinState.value, manualProteinError) { manualProteinState.value = it }
            GoalField("Жиры, г", manualFatState.value, manualFatError) { manualFatState.value = it }
            GoalField("Углеводы, г", manualCarbsState.value, manualCarbsError) { manualCarbsState.value = it }

            Text(
                text = "БЖУ — рабочее распределение Sito. Все значения можно изменить вручную.",
                modifier = Modifier.padding(top = 7.dp),
                color = SitoSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            // Clears all four manual fields in one click, so none of them is left holding an old
            // value.
            TextButton(
                onClick = {
                    manualCaloriesState.value = ""
                    manualProteinState.value = ""
                    manualFatState.value = ""
                    manualCarbsState.value = ""
                },
            ) {
                Text("Пересчитать из настроек", color = SitoCoral, fontWeight = FontWeight.SemiBold)
            }
        }
        // #endregion
    }
}
