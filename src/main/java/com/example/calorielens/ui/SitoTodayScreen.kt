package com.example.calorielens.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.FastOutSlowInEasing
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.SitoGoalProfile
import com.example.calorielens.model.daySummary

// Today screen: today's summary header and the list of meals captured today,
// faded and slid in on first composition.
@Composable
fun TodayExperience(
    records: List<MealRecord>,
    onOpen: (MealRecord) -> Unit,
    onOpenDiary: () -> Unit,
    onOpenDevice: () -> Unit,
    onOpenYou: () -> Unit,
    onOpenGoal: () -> Unit,
    onAdd: () -> Unit,
    bleState: BleConnectionState,
    goalProfile: SitoGoalProfile,
) {
    // Only the list uses today's records; the header still receives every record.
    val today = records.filter { it.capturedAtMillis.isToday() }
    val summary = today.daySummary()
    var screenVisible by remember { mutableStateOf(false) }
    // Runs once per entry into composition, flipping the flag so both animations start from hidden
    // instead of appearing already at rest.
    LaunchedEffect(Unit) { screenVisible = true }
    val screenAlpha by animateFloatAsState(
        targetValue = if (screenVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        label = "todayAlpha",
    )
    // Starts 8dp low and settles at 0 over 360 ms, so the slide outlasts the 280 ms fade.
    val screenOffset by animateDpAsState(
        targetValue = if (screenVisible) 0.dp else 8.dp,
        animationSpec = tween(durationMillis = 360, easing = FastOutSlowInEasing),
        label = "todayOffset",
    )

    // Today is the current tab, so its own tab action does nothing.
    ScaffoldFrame(
        current = ExperienceScreen.TODAY,
        onToday = {},
        onDiary = onOpenDiary,
        onYou = onOpenYou,
        onAdd = onAdd,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Reading the animated values inside graphicsLayer applies each frame at the
                    // layer stage without recomposing the list.
                    alpha = screenAlpha
                    translationY = screenOffset.toPx()
                },
            contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 112.dp),
        ) {
            item {
                TodayExperienceHeader(
                    bleState = bleState,
                    onOpenDevice = onOpenDevice,
                    summary = summary,
                    goalProfile = goalProfile,
                    onOpenGoal = onOpenGoal,
                    records = records,
                    onOpenYou = onOpenYou,
                )
            }
            if (today.isEmpty()) {
                item { EmptyTodayState() }
            } else {
                // Keys must be unique among today's records, because a lazy list throws on
                // duplicate keys; the key keeps each row's state with its record when the list
                // changes.
                itemsIndexed(today, key = { _, record -> record.id }) { index, record ->
                    TodayRecordItem(
                        record = record,
                        onOpen = onOpen,
                    )
                }
            }
        }
    }
}
