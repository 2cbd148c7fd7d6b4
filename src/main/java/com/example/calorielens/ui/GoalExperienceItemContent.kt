/*
 * Shows a form for editing a goal profile, with a live preview of the daily target and a save
 * button. GoalExperience remembers one MutableState per field, seeded once from the given profile.
 * On each recomposition it runs goalProfileFromForm to parse the texts into a candidate profile,
 * or null, and works out the preview target and each field's error. It packs all of this into
 * GoalExperienceItemContent, whose Content draws the form; edits write into the same states, which
 * recomposes and recomputes. goalFieldError and manualGoalFieldError serve both the field messages
 * and goalProfileFromForm, so a shown error and a disabled save button always agree.
 */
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
import com.example.calorielens.model.NIH_BODY_WEIGHT_PLANNER_URL
import com.example.calorielens.model.SitoActivity
import com.example.calorielens.model.SitoGoalPace
import com.example.calorielens.model.SitoSex
import com.example.calorielens.model.SitoWeightGoal
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import com.example.calorielens.model.SITO_GOAL_CALCULATION_VERSION
import com.example.calorielens.model.SitoGoalProfile
import com.example.calorielens.model.dailyTarget
import com.example.calorielens.model.normalizedActivity
import kotlin.math.roundToInt

/**
 * Holds the state holders and the values derived from them for one composition, so Content can
 * read and write them. A required field has an error of "" when it is fine; a manual field has
 * null when it is fine or empty. GoalExperience builds a new instance on each recomposition, so
 * the plain values are a snapshot and only the MutableStates carry edits back.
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
     * Content is an extension on LazyItemScope so that GoalExperience can call it inside a single
     * `item {}` through `with(page)`.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onBack is the screen's onClose, so going back leaves the form's edits unsaved.
            SitoIconButton(SitoGlyph.Back, onBack)
            Text(
                text = "Моя цель",
                modifier = Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        // While any input is invalid, preview is the target of the starting profile, so these
        // numbers stop following the edits until every field is valid again.
        GoalSummaryCard(preview.caloriesKcal, preview.proteinG, preview.fatG, preview.carbsG)

        // #region Goal form
        GoalChoice(
            label = "Пол",
            options = listOf("Мужской" to SitoSex.MALE, "Женский" to SitoSex.FEMALE),
            selected = sexState.value,
            onSelect = { sexState.value = it },
        )

        // The three fields split the width equally through weight(1f). Top alignment keeps their
        // tops level when one field grows taller to show an error under it.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each field writes its raw text back unfiltered; only the keyboard type is decimal.
            // If letters get in, the error "Нужно число" shows on the next recomposition.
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

        // The target weight is checked against the same WEIGHT_RANGE as the current weight.
        GoalField("Желаемый вес, кг", targetWeightState.value, targetWeightError) { targetWeightState.value = it }
        Text(
            text = "Желаемый вес сохраняется как цель, но не меняет расчёт без выбранного срока.",
            modifier = Modifier.padding(top = 6.dp),
            color = sitoSoft,
            style = MaterialTheme.typography.bodySmall,
        )

        // GoalChoice compares with ==, so if activityState holds a value other than these four, no
        // button is outlined.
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
            color = sitoSoft,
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

        // The pace choice is hidden for MAINTAIN, but paceState keeps its last value and
        // goalProfileFromForm still saves it.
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
            // allInputsValid is true exactly when toSave is non-null, so this text always
            // describes the preview of the current inputs.
            Text(
                text = calculationText,
                modifier = Modifier.padding(top = 18.dp),
                color = sitoSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "Миффлин — Сан-Жеор, поддержание × активность.",
                modifier = Modifier.padding(top = 2.dp),
                color = sitoSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The hint is coloured sitoCoral to set it apart from the soft explanatory lines.
            Text(
                text = "Исправь отмеченные значения, чтобы получить расчёт.",
                modifier = Modifier.padding(top = 18.dp),
                color = sitoCoral,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // #endregion

        TextButton(
            onClick = { uriHandler.openUri(NIH_BODY_WEIGHT_PLANNER_URL) },
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
        ) {
            Text(
                "12 Sito · NIDDK Body Weight Planner, дата проверки 31.01.2026.",
                textDecoration = TextDecoration.Underline,
                color = sitoSoft,
            )
        }
        Text(
            text = "Для взрослых 19+. Беременность и грудное вскармливание требуют отдельного расчёта.",
            modifier = Modifier.padding(bottom = 14.dp),
            color = sitoSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        // #endregion

        // #region Manual override section
        HorizontalDivider(color = sitoLine)
        
        // The chevron turns from 0° to 90° over 160 ms when the section opens, and back when it
        // closes.
        val chevronRotation by animateFloatAsState(
            targetValue = if (manualSectionOpen) 90f else 0f,
            animationSpec = tween(160, easing = FastOutSlowInEasing),
            label = "manualSectionChevron"
        )

        // A tap writes the negation of manualSectionOpen. That value was read from
        // manualExpandedState in the same composition, so each tap toggles the section.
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
                color = sitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            SitoIcon(
                glyph = SitoGlyph.Chevron,
                modifier = Modifier.size(18.dp).rotate(chevronRotation),
                tint = sitoSoft
            )
        }

        // Closing the section keeps the manual texts. goalProfileFromForm checks all four whether
        // they are shown or not, so a hidden out-of-range value still keeps saving off.
        if (manualSectionOpen) {
            GoalField("Калории", manualCaloriesState.value, manualCaloriesError) { manualCaloriesState.value = it }
            GoalField("Белки, г", manualProteinState.value, manualProteinError) { manualProteinState.value = it }
            GoalField("Жиры, г", manualFatState.value, manualFatError) { manualFatState.value = it }
            GoalField("Углеводы, г", manualCarbsState.value, manualCarbsError) { manualCarbsState.value = it }

            // This note sits inside the manual section, so it only shows while the section is
            // open.
            Text(
                text = "БЖУ — рабочее распределение Sito. Все значения можно изменить вручную.",
                modifier = Modifier.padding(top = 7.dp),
                color = sitoSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            // Clearing all four fields makes them blank, so they are fine and saved as null, and
            // the calculated values return. The section stays open.
            TextButton(
                onClick = {
                    manualCaloriesState.value = ""
                    manualProteinState.value = ""
                    manualFatState.value = ""
                    manualCarbsState.value = ""
                },
            ) {
                // Only the four manual texts change; the section stays open and the required
                // fields keep their values.
                Text("Пересчитать из настроек", color = sitoCoral, fontWeight = FontWeight.SemiBold)
            }
        }
        // #endregion
    }
}

// Goal screen: the goal form on one page with the daily target it gives, saved by the button under
// it, which stays off while a value is out of range.
@Composable
fun GoalExperience(
    profile: SitoGoalProfile?,
    onClose: () -> Unit,
    onSave: (SitoGoalProfile) -> Unit,
) {
    // A first goal starts from the model's defaults.
    val start = profile ?: SitoGoalProfile()
    // remember has no keys, so every state is seeded only once. A later change to the profile
    // parameter does not reset edits already made.
    val sexState = remember { mutableStateOf(start.sex) }
    val ageState = remember { mutableStateOf(start.ageYears.toString()) }
    val heightState = remember { mutableStateOf(start.heightCm.toString()) }
    val currentWeightState = remember { mutableStateOf(start.currentWeightKg.rounded()) }
    val targetWeightState = remember { mutableStateOf(start.targetWeightKg.rounded()) }
    val activityState = remember { mutableStateOf(start.activity.normalizedActivity()) }
    val weightGoalState = remember { mutableStateOf(start.weightGoal) }
    val paceState = remember { mutableStateOf(start.pace) }
    // A missing manual value becomes an empty field, which means no override.
    val manualCaloriesState = remember { mutableStateOf(start.manualCaloriesKcal?.toString().orEmpty()) }
    val manualProteinState = remember { mutableStateOf(start.manualProteinG?.rounded().orEmpty()) }
    val manualFatState = remember { mutableStateOf(start.manualFatG?.rounded().orEmpty()) }
    val manualCarbsState = remember { mutableStateOf(start.manualCarbsG?.rounded().orEmpty()) }
    // A saved manual value opens the section, so it is not hidden from the person who set it.
    val manualExpandedState = remember {
        // The section starts open when any of the four manual texts is non-empty after seeding.
        mutableStateOf(listOf(manualCaloriesState, manualProteinState, manualFatState, manualCarbsState).any { it.value.isNotEmpty() })
    }

    // The order here is calories, protein, fat, carbs. It must match MANUAL_RANGES, the indices
    // 0–3 used below and the order goalProfileFromForm expects.
    val manualTexts = listOf(manualCaloriesState.value, manualProteinState.value, manualFatState.value, manualCarbsState.value)
    // Runs on every recomposition, so any edit produces a new candidate profile or null.
    val toSave = goalProfileFromForm(
        base = start,
        sex = sexState.value,
        age = ageState.value,
        height = heightState.value,
        currentWeight = currentWeightState.value,
        targetWeight = targetWeightState.value,
        activity = activityState.value,
        weightGoal = weightGoalState.value,
        pace = paceState.value,
        manual = manualTexts,
    )
    // While a value is in error the summary keeps showing the target of the profile it started from.
    val preview = (toSave ?: start).dailyTarget()
    // Pairs each manual text with its range by position. For example, "800" against 1000..6000
    // gives an error, while "" gives null.
    val manualErrors = manualTexts.zip(MANUAL_RANGES) { text, range -> manualGoalFieldError(text, range) }
    // Built fresh on every recomposition and not remembered; it only carries this composition's
    // values into Content.
    val page = GoalExperienceItemContent(
        onBack = onClose,
        preview = preview,
        sexState = sexState,
        ageState = ageState,
        ageError = goalFieldError(ageState.value, AGE_RANGE),
        heightState = heightState,
        heightError = goalFieldError(heightState.value, HEIGHT_RANGE),
        currentWeightState = currentWeightState,
        currentWeightError = goalFieldError(currentWeightState.value, WEIGHT_RANGE),
        targetWeightState = targetWeightState,
        targetWeightError = goalFieldError(targetWeightState.value, WEIGHT_RANGE),
        activityState = activityState,
        activityDescription = activityDescription(activityState.value),
        weightGoalState = weightGoalState,
        paceState = paceState,
        allInputsValid = toSave != null,
        calculationText = calculationText(preview),
        uriHandler = LocalUriHandler.current,
        manualCaloriesState = manualCaloriesState,
        manualCaloriesError = manualErrors[0],
        manualProteinState = manualProteinState,
        manualProteinError = manualErrors[1],
        manualFatState = manualFatState,
        manualFatError = manualErrors[2],
        manualCarbsState = manualCarbsState,
        manualCarbsError = manualErrors[3],
        manualSectionOpen = manualExpandedState.value,
        manualExpandedState = manualExpandedState,
    )
    // The inset paddings keep the list clear of the status bar, the navigation bar and an open
    // keyboard.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(sitoPaper)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
    ) {
        // The whole form is a single list item; the save button is a second item below it.
        item { with(page) { Content() } }
        item {
            // enabled follows the same null check as the onClick guard. Both read the toSave of
            // the composition that drew the button.
            SitoButton(
                text = "Сохранить ориентир",
                onClick = { toSave?.let(onSave) },
                modifier = Modifier.padding(top = 20.dp),
                enabled = toSave != null,
            )
        }
    }
}

// Ranges of the form. The calculation is for adults, and the model clamps age, height and weight
// to these same bounds; a manual calorie target is never taken below 1000.
private val AGE_RANGE = 19.0..100.0
/**
 * The bounds are in centimetres.
 */
private val HEIGHT_RANGE = 120.0..230.0
/**
 * The bounds are in kilograms and apply to both the current and the target weight.
 */
private val WEIGHT_RANGE = 30.0..300.0
/**
 * In order: calories in kcal, then protein, fat and carbs in grams. Zero is allowed for each
 * macronutrient but not for calories.
 */
private val MANUAL_RANGES = listOf(1000.0..6000.0, 0.0..500.0, 0.0..500.0, 0.0..1000.0)

// The error under a required field, or "" when its number is within range.
internal fun goalFieldError(text: String, range: ClosedFloatingPointRange<Double>): String {
    // The text is trimmed before parsing. A blank or unparseable text gives "Нужно число". For
    // example, "  175 " parses to 175, which lies in 120..230, so the result is "".
    val value = text.trim().decimalOrNull() ?: return "Нужно число"
    // Bounds are inclusive. For example, an age of 18 is outside 19.0..100.0, so the message
    // quotes both ends of the range.
    return if (value in range) "" else "от ${range.start.rounded()} до ${range.endInclusive.rounded()}"
}

// A manual field may stay empty, which leaves that value to the calculation.
internal fun manualGoalFieldError(text: String, range: ClosedFloatingPointRange<Double>): String? =
    if (text.isBlank()) null else goalFieldError(text, range).ifEmpty { null }

/**
 * The profile the form saves, or null while any field is in error. [manual] holds the calories,
 * protein, fat and carbs texts; the empty ones are saved as null, so the calculation fills them.
 */
internal fun goalProfileFromForm(
    base: SitoGoalProfile,
    sex: SitoSex,
    age: String,
    height: String,
    currentWeight: String,
    targetWeight: String,
    activity: SitoActivity,
    weightGoal: SitoWeightGoal,
    pace: SitoGoalPace,
    manual: List<String>,
): SitoGoalProfile? {
    // Any required field with a non-empty error makes the whole result null.
    val required = listOf(age to AGE_RANGE, height to HEIGHT_RANGE, currentWeight to WEIGHT_RANGE, targetWeight to WEIGHT_RANGE)
    if (required.any { (text, range) -> goalFieldError(text, range).isNotEmpty() }) return null
    // A blank manual text passes this check; only a filled, invalid one blocks the result.
    if (manual.zip(MANUAL_RANGES).any { (text, range) -> manualGoalFieldError(text, range) != null }) return null
    // The values follow the order of MANUAL_RANGES, and indices 0–3 below rely on it.
    val manualValues = manual.map { it.trim().decimalOrNull() }
    // The checks above already parsed each required text with the same trim-and-parse step. copy
    // keeps every field of base not listed here. Age and height are rounded to whole numbers, so
    // "175.6" becomes 176, while the weights keep their decimals. Manual calories are rounded too,
    // and each saved profile is stamped with SITO_GOAL_CALCULATION_VERSION.
    return base.copy(
        sex = sex,
        ageYears = age.trim().decimalOrNull()!!.roundToInt(),
        heightCm = height.trim().decimalOrNull()!!.roundToInt(),
        currentWeightKg = currentWeight.trim().decimalOrNull()!!,
        targetWeightKg = targetWeight.trim().decimalOrNull()!!,
        activity = activity,
        weightGoal = weightGoal,
        pace = pace,
        manualCaloriesKcal = manualValues[0]?.roundToInt(),
        manualProteinG = manualValues[1],
        manualFatG = manualValues[2],
        manualCarbsG = manualValues[3],
        calculationVersion = SITO_GOAL_CALCULATION_VERSION,
    )
}

/**
 * VERY_ACTIVE and any other value fall through to the last branch.
 */
private fun activityDescription(activity: SitoActivity): String = when (activity) {
    SitoActivity.INACTIVE -> "Почти весь день сидя, без тренировок."
    SitoActivity.LOW_ACTIVE -> "Немного ходьбы или 1–2 тренировки в неделю."
    SitoActivity.ACTIVE -> "Много движения или 3–5 тренировок в неделю."
    else -> "Физическая работа или тренировки почти каждый день."
}

// For example "Поддержание ≈ 1 584 ккал · поправка к цели −238 ккал."
private fun calculationText(target: DailyNutritionTarget): String {
    // The maintenance figure is shown even when calories are set by hand.
    val maintenance = "Поддержание ≈ ${target.maintenanceCaloriesKcal.spacedNumber()} ккал"
    val adjustment = target.calorieAdjustmentKcal
    // A manual calorie setting is checked first, so any adjustment is ignored then. A zero
    // adjustment is named as none; otherwise a sign is added to the absolute value. For example,
    // −238 gives "−" followed by 238.
    return when {
        target.usesManualCalories -> "Калории заданы вручную. $maintenance по расчёту."
        adjustment == 0 -> "$maintenance, без поправки."
        else -> "$maintenance · поправка к цели ${if (adjustment > 0) "+" else "−"}${kotlin.math.abs(adjustment).spacedNumber()} ккал."
    }
}

// The daily target the form gives, above the form.
@Composable
private fun GoalSummaryCard(kcal: Int, protein: Int, fat: Int, carbs: Int) {
    // The outer padding spaces the card from the form above, and the inner 16.dp sits inside the
    // border.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .border(1.dp, sitoLine, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Text("Дневной ориентир", color = sitoSoft, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(kcal.spacedNumber(), style = MaterialTheme.typography.displayLarge)
            Text(" ккал", Modifier.padding(bottom = 7.dp), color = sitoSoft, style = MaterialTheme.typography.titleMedium)
        }
        // The three values sit on a sitoLine-coloured, rounded background with 1.dp between them.
        // They are passed on as Double.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(sitoLine),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            NutrientValue("Белки", protein.toDouble())
            NutrientValue("Жиры", fat.toDouble())
            NutrientValue("Углеводы", carbs.toDouble())
        }
    }
}

// A labelled row of equal options; the selected one is outlined in ink.
@Composable
private fun <T> GoalChoice(label: String, options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, Modifier.padding(top = 18.dp, bottom = 8.dp), color = sitoSoft, style = MaterialTheme.typography.labelMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((text, value) in options) {
                // Options are matched to the selection by equality, so at most the options equal
                // to selected are drawn as active.
                val active = value == selected
                // Every option gets the same width and a 44.dp height. A label too long for one
                // line is cut with an ellipsis.
                Box(
                    Modifier
                        .weight(1f)
                        .height(44.dp)
                        .border(if (active) 1.5.dp else 1.dp, if (active) sitoInk else sitoLine, RoundedCornerShape(8.dp))
                        .background(if (active) sitoFog else sitoPaper, RoundedCornerShape(8.dp))
                        .clickable { onSelect(value) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// A full-width number field.
@Composable
private fun GoalField(label: String, value: String, error: String?, onValueChange: (String) -> Unit) {
    // Adds full width and the same 12.dp top gap used between fields.
    CompactGoalField(label, value, error, onValueChange, Modifier.fillMaxWidth().padding(top = 12.dp))
}

// A number field with its error under it; an empty error, as the required fields give when their
// value is fine, shows nothing.
@Composable
private fun CompactGoalField(
    label: String,
    value: String,
    error: String?,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // null and "" both count as no message, so required and manual fields can share this
    // composable.
    val message = error?.takeIf { it.isNotEmpty() }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        isError = message != null,
        supportingText = message?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
