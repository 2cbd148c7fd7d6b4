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

// One selectable chip per allowed value of the preference.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.HabitChoiceContent(
    preference: HabitPreferenceUi,
    selectedValue: MutableState<String>,
) {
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
                    if (selected) SitoInk else SitoLine,
                    RoundedCornerShape(8.dp),
                )
                .background(if (selected) SitoFog else SitoPaper, RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selected) {
                SitoIcon(SitoGlyph.Check, Modifier.size(16.dp), SitoInk)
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
