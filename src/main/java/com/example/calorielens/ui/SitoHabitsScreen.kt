/*
 * Renders the habits screen from a HabitsUiState and builds that state from a
 * HabitProfileResponse. toHabitsUiState passes each of the three preference lists through
 * toHabitPreferenceUi, which attaches an explanation and the learned and suppressed flags.
 * HabitsExperience shows a header with sync status and the learning switch, one habitSection per
 * non-empty list, and then the frequent products. Each HabitCard keeps a local selected value that
 * the chips in HabitChoiceContent change. Nothing leaves the card until its remember button calls
 * onChoose, and every action goes out through the callbacks.
 */
package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontWeight
import com.example.calorielens.network.HabitPreferenceResponse
import com.example.calorielens.network.HabitProfileResponse

// One selectable chip per allowed value of the preference.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.HabitChoiceContent(
    preference: HabitPreferenceUi,
    selectedValue: MutableState<String>,
) {
    // Chips follow the order of allowedValues. HabitCard calls this only when there are at least
    // two values.
    for (value in preference.allowedValues) {
        // Exact string match: a stored value outside allowedValues selects no chip, and duplicate
        // values select several.
        val selected = selectedValue.value == value
        // Keyed on value so the click lambda stays the same across recompositions and is rebuilt
        // if the value at this position changes.
        val onClick = remember(value) { { selectedValue.value = value } }
        // Modifier order matters: clickable sits before the inner padding, so the whole chip,
        // padding included, responds to taps.
        Row(
            modifier = Modifier
                .padding(end = 8.dp, bottom = 8.dp)
                .border(
                    if (selected) 1.5.dp else 1.dp,
                    if (selected) sitoInk else sitoLine,
                    RoundedCornerShape(8.dp),
                )
                .background(if (selected) sitoFog else sitoPaper, RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon marks selection alongside the border and fill, so the chosen chip is
            // not told apart by colour alone.
            if (selected) {
                SitoIcon(SitoGlyph.Check, Modifier.size(16.dp), sitoInk)
            }
            // The start gap appears only when the check icon precedes the text.
            Text(
                habitValueLabel(value),
                modifier = Modifier.padding(start = if (selected) 8.dp else 0.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

// Habits screen: what Sito has learned about how each product is usually eaten, what was set by
// hand and what is no longer taken into account, with learning switched on or off.
@Composable
internal fun HabitsExperience(
    state: HabitsUiState,
    onClose: () -> Unit,
    onTodayClick: () -> Unit,
    onDiaryClick: () -> Unit,
    onStatsClick: () -> Unit,
    onAddRequested: () -> Unit,
    onDelete: (HabitPreferenceUi) -> Unit,
    onChoose: (HabitPreferenceUi, String) -> Unit,
    onStopLearning: (HabitPreferenceUi) -> Unit,
    onRestoreLearning: (HabitPreferenceUi) -> Unit,
    onLearningChanged: (Boolean) -> Unit,
    onRetry: () -> Unit,
) {
    // Habits are reached from You, so that tab stays marked.
    ScaffoldFrame(
        active = ExperienceScreen.YOU,
        onToday = onTodayClick,
        onDiary = onDiaryClick,
        onYou = onStatsClick,
        onAdd = onAddRequested,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 112.dp),
        ) {
            // The whole header is one unkeyed item, so it stays first and scrolls away with the
            // list.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SitoIconButton(SitoGlyph.Back, onClose)
                    Text("Привычки", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineMedium)
                }
                Text(
                    "Sito запоминает, как ты обычно ешь продукты, и подставляет это при разборе приёмов.",
                    Modifier.padding(top = 8.dp),
                    color = sitoSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // When both flags are set, the offline message wins. Retry is shown in either case
                // and only calls onRetry.
                if (state.isOffline || state.hasPendingSync) {
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (state.isOffline) "Нет связи. Изменения сохранены на телефоне." else "Изменения ждут отправки.",
                            Modifier.weight(1f),
                            color = sitoBronze,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = onRetry) { Text("Повторить", color = sitoInk) }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Учиться на моих записях", style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (state.learningEnabled) "Новые привычки появляются сами" else "Sito не запоминает новое",
                            color = sitoSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch shows state.learningEnabled and only reports the requested value.
                    // It does not flip until the caller supplies a new state.
                    Switch(
                        checked = state.learningEnabled,
                        onCheckedChange = onLearningChanged,
                        colors = SwitchDefaults.colors(checkedTrackColor = sitoInk),
                    )
                }
                // This check ignores frequentProducts, so the empty message can appear above a
                // "Часто в дневнике" section.
                if (state.explicit.isEmpty() && state.learned.isEmpty() && state.suppressed.isEmpty()) {
                    Text(
                        "Пока нечего запоминать. Привычки появятся, когда в дневнике накопятся записи.",
                        Modifier.padding(top = 24.dp),
                        color = sitoSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Sections always appear in this order: explicit, learned, suppressed. The group
            // strings become key prefixes inside habitSection.
            habitSection("Задано тобой", "explicit", state.explicit, onDelete, onChoose, onStopLearning, onRestoreLearning)
            habitSection("Sito заметил", "learned", state.learned, onDelete, onChoose, onStopLearning, onRestoreLearning)
            habitSection("Не учитываются", "suppressed", state.suppressed, onDelete, onChoose, onStopLearning, onRestoreLearning)
            // Names are joined on one line with middle dots; for example, ["oats", "milk"] reads
            // "oats · milk".
            if (state.frequentProducts.isNotEmpty()) {
                item {
                    Text("Часто в дневнике", Modifier.padding(top = 24.dp), style = MaterialTheme.typography.titleLarge)
                    Text(
                        state.frequentProducts.joinToString(" · "),
                        Modifier.padding(top = 6.dp),
                        color = sitoSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

// One titled group of preferences; keys carry the group, so an id met in two groups stays unique.
private fun LazyListScope.habitSection(
    title: String,
    group: String,
    preferences: List<HabitPreferenceUi>,
    onDelete: (HabitPreferenceUi) -> Unit,
    onChoose: (HabitPreferenceUi, String) -> Unit,
    onStopLearning: (HabitPreferenceUi) -> Unit,
    onRestoreLearning: (HabitPreferenceUi) -> Unit,
) {
    // An empty group shows neither its title nor any cards.
    if (preferences.isEmpty()) return
    // A title key such as "title:explicit" cannot clash with card keys, because every card key
    // starts with its group name, as in "explicit:42".
    item(key = "title:$group") {
        Text(title, Modifier.padding(top = 24.dp), style = MaterialTheme.typography.titleLarge)
    }
    // Ids must still be unique within one group, since LazyColumn rejects duplicate keys. The
    // shared content type lets composed cards be reused across all three groups.
    items(preferences, key = { "$group:${it.id}" }, contentType = HabitsContentTypeDefault) { preference ->
        HabitCard(preference, onDelete, onChoose, onStopLearning, onRestoreLearning)
    }
}

// A preference card. Picking another chip offers to remember it; an explicit preference can be
// deleted, and any active one can stop being taken into account, while a suppressed one can be
// restored.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HabitCard(
    preference: HabitPreferenceUi,
    onDelete: (HabitPreferenceUi) -> Unit,
    onChoose: (HabitPreferenceUi, String) -> Unit,
    onStopLearning: (HabitPreferenceUi) -> Unit,
    onRestoreLearning: (HabitPreferenceUi) -> Unit,
) {
    // Starts at the stored value and starts over when the stored value changes.
    val selectedValue = remember(preference.id, preference.value) { mutableStateOf(preference.value) }
    // The border comes before the inner padding, so the outline hugs the card and the 14dp sits
    // inside it. The 12dp top padding stays outside as the gap between cards.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .border(1.dp, sitoLine, RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) {
        Text(preference.product, style = MaterialTheme.typography.titleMedium)
        // Shows the stored value, not the chip selection. This line changes only after a choice is
        // saved and a new state arrives.
        Text(
            "${preference.attribute}: ${habitValueLabel(preference.value)}",
            color = sitoInk,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(preference.explanation, color = sitoSoft, style = MaterialTheme.typography.bodySmall)
        // conflicted is set whenever the response's conflictingCount is above zero.
        if (preference.conflicted) {
            Text("В записях встречаются и другие варианты", color = sitoBronze, style = MaterialTheme.typography.bodySmall)
        }
        // A suppressed card shows only the restore button, with no chips, no remember button and
        // no delete or stop buttons.
        if (preference.suppressed) {
            // The positional false is the primary parameter, so this button is outlined and, with
            // wrapContent, sized to its text.
            SitoButton("Снова учитывать", { onRestoreLearning(preference) }, Modifier.padding(top = 10.dp), false, dense = true, wrapContent = true)
        } else {
            // With one or no allowed value there is nothing to pick. No chips appear, and
            // selectedValue stays at the stored value, which keeps the remember button hidden.
            if (preference.allowedValues.size > 1) {
                FlowRow(Modifier.padding(top = 10.dp)) { HabitChoiceContent(preference, selectedValue) }
            }
            // Shown only while the local pick differs from the stored value. Once a state with the
            // new value comes back, remember resets selectedValue to it and the button disappears.
            if (selectedValue.value != preference.value) {
                SitoButton(
                    "Запомнить: ${habitValueLabel(selectedValue.value)}",
                    { onChoose(preference, selectedValue.value) },
                    Modifier.padding(top = 2.dp),
                    dense = true,
                )
            }
            Row(Modifier.padding(top = 4.dp)) {
                // Suppressed cards take the other branch and learned ones are excluded here, so
                // only explicit preferences offer Удалить. Learned ones can only stop being
                // counted.
                if (!preference.learned) {
                    TextButton(onClick = { onDelete(preference) }) { Text("Удалить", color = sitoCoral) }
                }
                TextButton(onClick = { onStopLearning(preference) }) { Text("Не учитывать", color = sitoSoft) }
            }
        }
    }
}

/**
 * The screen's state from the habit profile: explicit, learned and suppressed preferences with
 * their explanations, the frequent product names, and the learning and sync flags.
 */
internal fun HabitProfileResponse.toHabitsUiState(offline: Boolean, pendingSync: Boolean): HabitsUiState =
    HabitsUiState(
        explicit = explicit.map { it.toHabitPreferenceUi("Задано тобой", learned = false) },
        learned = learned.map {
            // The mature flag picks the wording. For example, a mature habit with supportCount 5
            // reads "Замечено в записях: 5", while an immature one reads "Пока присматриваюсь,
            // записей: 5".
            val explanation = if (it.mature) "Замечено в записях: ${it.supportCount}" else "Пока присматриваюсь, записей: ${it.supportCount}"
            it.toHabitPreferenceUi(explanation, learned = true)
        },
        suppressed = suppressed.map { it.toHabitPreferenceUi("Sito не учитывает это при разборе", learned = false, suppressed = true) },
        frequentProducts = frequentProducts.map { it.product },
        learningEnabled = learningEnabled,
        isOffline = offline,
        hasPendingSync = pendingSync,
    )

/**
 * The learned and suppressed flags come from which list the response sat in, not from the response
 * itself. suppressed defaults to false, so only the suppressed list passes true.
 */
private fun HabitPreferenceResponse.toHabitPreferenceUi(explanation: String, learned: Boolean, suppressed: Boolean = false) =
    HabitPreferenceUi(
        id = id,
        foodIdentityId = foodIdentityId,
        attribute = attribute,
        product = product,
        value = value,
        allowedValues = allowedValues,
        explanation = explanation,
        learned = learned,
        conflicted = conflictingCount > 0,
        suppressed = suppressed,
    )

// Values arrive as plain words or snake_case, e.g. "whole_grain" reads "Whole grain"; an empty
// value reads "не задано".
internal fun habitValueLabel(value: String): String =
    value.replace('_', ' ').trim().replaceFirstChar { it.uppercase() }.ifEmpty { "не задано" }
