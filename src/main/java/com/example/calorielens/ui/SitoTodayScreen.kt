/*
 * Builds the Today screen of a meal-tracking app from a list of meal records. TodayExperience
 * keeps only the records captured today and sums them into a day summary. It then lays out a lazy
 * list whose first item is the header and whose other items are meal rows or an empty-day
 * placeholder. The header stacks a date block, a Bluetooth device status line, the calorie and
 * macro summary against the goal profile's daily target, and a Monday-to-Sunday bar chart built
 * from every record. Several parts animate once from zero after first composition, using
 * LaunchedEffect flags or Animatables, and navigation happens only through the callbacks passed
 * in.
 */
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
import androidx.compose.animation.core.Animatable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.calorielens.model.dailyTarget
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.border
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Image
import androidx.compose.ui.layout.ContentScale
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import androidx.compose.foundation.lazy.LazyItemScope
import com.example.calorielens.model.DayNutritionSummary
import java.time.LocalTime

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
    goalProfile: SitoGoalProfile?,
) {
    // The list and the day summary use only today's records; the header also receives every
    // record for the week rhythm.
    val today = records.filter { it.capturedAtMillis.isToday() }
    // Totals come from today's records only; the header hands them to DaySummary, while WeekRhythm
    // recomputes per-day totals from the full list.
    val summary = today.daySummary()
    // Starts false, so the first frame draws with alpha 0 and an 8 dp downward offset.
    // LaunchedEffect(Unit) runs once after that composition and flips the flag, which starts both
    // tweens. Later recompositions do not restart the effect, so the entrance plays only once
    // while this composable stays composed.
    var screenVisible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { screenVisible = true }
    // The fade takes 280 ms and the slide takes 360 ms, so the list is fully opaque before it
    // settles in place.
    val screenAlpha by animateFloatAsState(
        targetValue = if (screenVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        label = "todayAlpha",
    )
    val screenOffset by animateDpAsState(
        targetValue = if (screenVisible) 0.dp else 8.dp,
        animationSpec = tween(durationMillis = 360, easing = FastOutSlowInEasing),
        label = "todayOffset",
    )

    ScaffoldFrame(
        active = ExperienceScreen.TODAY,
        onToday = {},
        onDiary = onOpenDiary,
        onYou = onOpenYou,
        onAdd = onAdd,
    ) {
        // The whole list, header included, fades and slides as one layer, and the 112 dp bottom
        // padding keeps the last row clear of the lower edge of the frame.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The animated values are read inside the graphicsLayer block, so each
                    // animation frame updates only the layer's alpha and translation, not the list
                    // layout.
                    alpha = screenAlpha
                    translationY = screenOffset.toPx()
                },
            contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 112.dp),
        ) {
            item {
                // Gets the full records list, not just today's, because the week chart needs the
                // earlier days of the week.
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
            // With no records today, the header is followed by a single placeholder item instead
            // of rows.
            if (today.isEmpty()) {
                item { EmptyDay() }
            } else {
                // record.id is the stable item key, so rows keep their state when records are
                // inserted or reordered. LazyColumn requires keys to be unique, so two of today's
                // records with the same id would fail.
                itemsIndexed(today, key = { _, record -> record.id }) { index, record ->
                    MealTimelineRow(
                        record = record,
                        onOpen = onOpen,
                    )
                }
            }
        }
    }
}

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
    // dailyTarget() is called only when a goal profile exists. Otherwise target stays null, which
    // also hides the " / target" text below.
    val target = goalProfile?.dailyTarget()
    // The status is decided from the rounded calorie total, the goal calories and the meal count;
    // both the chip's label and its dot color come from it.
    val status = resolveDayStatus(
        goalCalories = target?.caloriesKcal,
        eatenCalories = kcal.roundToInt(),
        mealCount = mealCount,
    )
    // Fraction of the target eaten, clamped to 0..1. For example, 1500 kcal against a 2000 kcal
    // target gives 0.75, and 2600 kcal gives 1.0 rather than 1.3. It is null when there is no
    // target.
    val progress = target?.let { (kcal / it.caloriesKcal).toFloat().coerceIn(0f, 1f) }
    // A NO_GOAL status replaces the whole summary with the goal prompt. This return happens before
    // the Animatables are remembered, so they exist only while a goal summary is shown.
    if (status == SitoDayStatus.NO_GOAL) {
        NoGoalSummary(onOpenGoal)
        return
    }

    // Both animations start at 0, so on first display the bar fills up and the number counts up
    // from zero to the real values.
    val animatedProgress = remember { Animatable(0f) }
    val animatedKcal = remember { Animatable(0f) }
    // Keyed on progress, so each new value launches a 620 ms animation from wherever the bar
    // currently stands. A null progress animates the bar back to empty.
    LaunchedEffect(progress) {
        animatedProgress.animateTo(progress ?: 0f, tween(620, easing = FastOutSlowInEasing))
    }
    // Keyed on the raw kcal total; the displayed number follows it over 520 ms, slightly faster
    // than the bar.
    LaunchedEffect(kcal) {
        animatedKcal.animateTo(kcal.toFloat(), tween(520, easing = FastOutSlowInEasing))
    }
    val segments = 14
    // Maps the animated fraction onto 14 segments with roundToInt. For example, 0.75 × 14 = 10.5
    // rounds to 11 filled segments, and any fraction below 1/28 fills none.
    val filledSegments = (animatedProgress.value * segments).roundToInt()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole calorie line, chevron included, opens the goal flow.
        Row(Modifier.fillMaxWidth().clickable(onClick = onOpenGoal), verticalAlignment = Alignment.Bottom) {
            // Shows the animated value, so the text changes every frame until the count-up ends;
            // spacedNumber formats the rounded Int.
            Text(
                animatedKcal.value.roundToInt().spacedNumber(),
                style = MaterialTheme.typography.displayLarge,
            )
            if (target != null) {
                Text(
                    " / " + target.caloriesKcal.spacedNumber(),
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
            // The weighted Spacer pushes the chevron to the right edge.
            Spacer(Modifier.weight(1f))
            SitoIcon(
                glyph = SitoGlyph.Chevron,
                modifier = Modifier.size(19.dp).padding(bottom = 1.dp),
                tint = sitoSoft,
            )
        }
        // Status chip: a faintly tinted rounded background holding a 6 dp dot in the status color,
        // followed by the status label.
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
            // Segments with an index below filledSegments are drawn in ink and the rest in the
            // line color. Each segment takes an equal share of the width, with 3 dp gaps between
            // them.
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
        // The row is painted in the line color and its children are spaced 1 dp apart. Each
        // NutrientValue paints its own paper background, so the 1 dp gaps show as thin dividers
        // between the three cells; the clip rounds the outer corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(sitoLine),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Call order sets the on-screen order of the cells: protein, fat, carbs.
            NutrientValue("Белки", protein)
            NutrientValue("Жиры", fat)
            NutrientValue("Углеводы", carbs)
        }
        HorizontalDivider(Modifier.padding(top = 24.dp), color = sitoLine)
    }
}

/**
 * Draws one macro cell: the gram amount formatted by rounded(), a gram unit and the label. As a
 * RowScope extension it can use weight(1f), so three calls in one Row split the width equally.
 */
@Composable
fun RowScope.NutrientValue(
    label: String,
    current: Double,
) {
    Column(
        modifier = Modifier
            .weight(1f)
            .background(sitoPaper)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = current.rounded(),
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp),
            )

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

/**
 * Replaces the summary when the status is NO_GOAL. Its button calls the same onOpenGoal as the
 * calorie line of the full summary, and it ends with the same divider, so the content below keeps
 * its spacing.
 */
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
 * Maps every day status to a dot color. This is an expression over the enum with no else branch,
 * so it must name every SitoDayStatus, and a new status needs a color here.
 */
private fun SitoDayStatus.color(): Color = when (this) {
    SitoDayStatus.DAY_STARTED,
    SitoDayStatus.IN_RHYTHM -> sitoPositive
    SitoDayStatus.NEAR_GOAL,
    SitoDayStatus.GOAL_REACHED -> sitoSand
    SitoDayStatus.OVER_GOAL -> sitoCoral
    SitoDayStatus.NO_GOAL -> sitoSoft
}

// Week rhythm card: the weekly title row, seven day bars with their labels and the advice line.
@Composable
private fun WeekRhythm(
    records: List<MealRecord>,
    goalProfile: SitoGoalProfile?
) {
    // Target calories as a Double for the bar scale; null when there is no goal profile.
    val target = goalProfile?.dailyTarget()?.caloriesKcal?.toDouble()
    // Today's date and the grouping zone both come from the system default zone, so the bars line
    // up with the calendar the device shows.
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    // Sums calories per local date over all records and is remembered until the records list
    // changes. Days outside the current week are grouped too but never looked up.
    val byDay = remember(records) {
        records.groupBy {
            Instant.ofEpochMilli(it.capturedAtMillis).atZone(zone).toLocalDate()
        }.mapValues { (_, dayRecords) -> dayRecords.daySummary().total.caloriesKcal }
    }
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. So on a Thursday (4) weekStart is
    // three days back and on a Sunday (7) six days back, and the list then holds seven consecutive
    // dates.
    val weekDays = remember(today) {
        // Monday of the current week
        val weekStart = today.minusDays((today.dayOfWeek.value - 1).toLong())
        (0..6).map { weekStart.plusDays(it.toLong()) }
    }
    // Holds totals only for the days of this week that have records; days without any are absent
    // here rather than zero.
    val weekValues = weekDays.mapNotNull { date -> byDay[date] }
    // The bar scale is the calorie target when it is positive. Otherwise it is the week's largest
    // day total, raised to at least 1.0, and otherwise 1.0. For example, with no goal and day
    // totals of 800 and 1600, the 1600 day gets the full height.
    val scale = target?.takeIf { it > 0 } ?: weekValues.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
    // Bars start at 4 dp and grow once this flag flips after the first composition.
    var barsVisible by remember { mutableStateOf(false) }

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
        // The 76 dp row minus 12 dp of top padding leaves 64 dp per column. Bars sit at the bottom
        // of their weighted box, so they grow upward from a shared line above the day labels.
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
                // A day with no calories gets a fixed 6 dp stub. Any other day gets 10 dp plus up
                // to 30 dp by its share of the scale: with a 2000 kcal scale, 1500 kcal gives 10 +
                // 0.75 × 30 = 32.5 dp, and anything at or above the scale stops at 40 dp.
                val targetHeight = if (value == 0.0) {
                    6.dp
                } else {
                    (10.0 + ((value / scale).coerceIn(0.0, 1.0) * 30.0)).dp
                }
                // Each bar animates up from 4 dp with a delay of 70 + index × 45 ms, so Monday
                // starts at 70 ms and Sunday at 340 ms, making a left-to-right wave. The loop
                // always runs seven times, so each animation state keeps its slot across
                // recompositions.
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
                // Today is gold: solid when it has calories, faded to 32% alpha when empty. Other
                // days are ink when they have calories and fog when empty.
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
                            // Only today's bar carries the pulsing dot above it.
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
                    // The "EE" pattern with the Russian locale gives the short weekday name, and
                    // its first character is then uppercased.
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
        // Counts this week's days whose total is above zero; the advice line is chosen from that
        // count alone.
        val daysWithEntries = weekValues.count { it > 0.0 }
        Text(
            weekRhythmAdvice(daysWithEntries),
            Modifier.padding(top = 10.dp),
            color = sitoSoft,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Tappable device row: the brand mark, the name, a connection indicator, a status phrase, the
 * battery percentage when diagnostics report it, and a closing chevron.
 */
@Composable
private fun DeviceLine(bleState: BleConnectionState, onClick: () -> Unit) {
    // Only the CONNECTED phase counts as connected. Every other phase shows the not-connected text
    // and a static grey dot.
    val connected = bleState.phase == BleConnectionState.Phase.CONNECTED
    val status = if (connected) "рядом, ловит момент" else "не подключён"
    val diagnostics = bleState.diagnostics
    // Null when diagnostics or batteryPercent is missing, which hides the charge text; a value of
    // 80 becomes "80%".
    val charge = diagnostics?.batteryPercent?.let { "$it%" }
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .border(1.dp, sitoLine, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SitoBrandMark(
            modifier = Modifier.size(24.dp),
            shape = RoundedCornerShape(6.dp),
            iconPadding = 5.dp,
        )
        Text(
            "Sito",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (connected) {
            ConnectionPulse(modifier = Modifier.padding(start = 6.dp))
        } else {
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(7.dp)
                    .background(sitoSoft, CircleShape),
            )
        }
        // The status text takes the remaining width and ellipsizes on a single line, which keeps
        // the charge and the chevron at the right end.
        Text(
            status,
            Modifier
                .padding(start = 6.dp)
                .weight(1f),
            color = sitoSoft,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (charge != null) {
            Text(
                charge,
                Modifier.padding(end = 10.dp),
                color = sitoInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        SitoIcon(SitoGlyph.Chevron, modifier = Modifier.size(16.dp), tint = sitoSoft)
    }
}

// Pulsing connection dot; the scale is applied in the graphics layer.
@Composable
private fun ConnectionPulse(modifier: Modifier = Modifier) {
    // Runs 0.9 → 1.3 over 1200 ms and then reverses, so one full grow-and-shrink cycle takes 2400
    // ms and repeats for as long as the dot is composed.
    val infinite = rememberInfiniteTransition(label = "connectionPulse")
    val scale by infinite.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            tween(1200, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "connectionPulseScale",
    )
    // Scaling happens in the graphics layer after layout, so the dot keeps its 7 dp layout size
    // and its neighbours do not move as it pulses. Because graphicsLayer comes before background,
    // the painted circle scales too.
    Box(
        modifier
            .size(7.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .background(sitoBronze, CircleShape),
    )
}

// Brand mark with two centered lines, shown for a day without entries.
@Composable
private fun EmptyDay() {
    // The larger top padding separates the placeholder from the header above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 36.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow and the shape use the same 22 dp corner radius, so the shadow follows the
        // rounded mark.
        SitoBrandMark(
            modifier = Modifier
                .size(78.dp)
                .shadow(
                    13.dp,
                    RoundedCornerShape(22.dp),
                    ambientColor = sitoInk.copy(alpha = 0.5f),
                    spotColor = sitoInk.copy(alpha = 0.5f),
                ),
            shape = RoundedCornerShape(22.dp),
            iconPadding = 10.dp,
        )
        Text(
            "Здесь пока тихо — и это нормально.",
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, lineHeight = 23.sp),
            modifier = Modifier.padding(top = 16.dp),
        )
        // The body text is centred and capped at 258 dp wide, so it wraps into a narrow block.
        Text(
            "Когда поешь — нажми + или кнопку на кулоне. Фото или голос сами станут записью, а ты живёшь дальше.",
            color = sitoSoft,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
            modifier = Modifier.padding(top = 6.dp).widthIn(max = 258.dp),
        )
    }
}

// Draws one meal entry as a tappable row with its thumbnail, title, time, source and status marker.
@Composable
fun MealTimelineRow(
    record: MealRecord,
    onOpen: (MealRecord) -> Unit,
) {
    // True for a pendant photo that has no audio yet: photoPath is set, audioPath is null and the
    // source is one of the two pendant photo sources. Queued records like this read as a received
    // photo that can still take a voice note.
    val hasReceivedPendantPhoto = record.media.photoPath != null &&
        record.media.audioPath == null &&
        record.source in setOf(MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO)
    // The title is the analysed item names joined with " · ", so items named A and B give "A · B".
    // The status-based text is used only when analysis or its items are null.
    val title = record.analysis?.items?.joinToString(separator = " · ") { item ->
        item.name
    } ?: when (record.status) {
        // QUEUED records that are waiting for voice, or that hold a received pendant photo, read
        // as a received photo; other queued records read as waiting to be sent. Statuses not
        // listed here fall back to a generic meal title.
        MealStatus.QUEUED ->
            if (record.queueReason == MealQueueReason.WAITING_FOR_VOICE || hasReceivedPendantPhoto) {
                "Фото получено"
            } else {
                "Материал ждёт отправки"
            }
        MealStatus.PROCESSING -> "Разбираем блюдо"
        MealStatus.FAILED -> "Не удалось отправить"
        else -> "Приём пищи"
    }
    // This when has no else branch, so it compiles only while it names every MealStatus; a new
    // status needs a subline here.
    val subline = when (record.status) {
        // The checks run in order: the voice or pendant case wins over an error message, and a
        // stored errorMessage marks the record as being retried.
        MealStatus.QUEUED -> when {
            record.queueReason == MealQueueReason.WAITING_FOR_VOICE || hasReceivedPendantPhoto -> "Можно добавить голос"
            record.errorMessage != null -> "Повторяю анализ"
            else -> "Ждёт отправки на анализ"
        }
        MealStatus.PROCESSING -> "Разбираем блюдо"
        MealStatus.NEEDS_CLARIFICATION -> "Нужно уточнить"
        MealStatus.FAILED -> "Нажми, чтобы повторить"
        MealStatus.CONFIRMED, MealStatus.READY -> {
            // The rounded total calories, or "~" when the analysis or its total is missing.
            val calories = record.analysis?.total?.caloriesKcal?.rounded() ?: "~"
            "$calories ккал"
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(record) }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gets a thumbnail from the photo path; a null result shows the source glyph on the source
        // color instead of an image.
        val thumbnail = rememberMealThumbnail(record.media.photoPath)
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(record.source.color()),
            contentAlignment = Alignment.Center,
        ) {
            if (thumbnail != null) {
                // Crop scaling fills the 64 dp square and trims the overflow, while the clip keeps
                // the 8 dp corners.
                Image(
                    bitmap = thumbnail,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                SitoIcon(record.source.glyph(), Modifier.size(24.dp), tint = sitoInk)
            }
        }
        Column(
            Modifier
                .padding(start = 13.dp)
                .weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = record.capturedAtMillis.timeLabel(),
                    color = sitoSoft,
                    style = MaterialTheme.typography.labelMedium,
                )
                SourceStamp(record.source.shortLabel(), Modifier.padding(start = 8.dp))
            }
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // The subline color follows the record status through statusColor.
            Text(
                text = subline,
                color = statusColor(record.status),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        // Trailing marker: an alert for failed or clarification-needed records, a muted dot for
        // confirmed or ready ones, and a bronze dot for the rest, which covers QUEUED and
        // PROCESSING.
        when (record.status) {
            MealStatus.FAILED, MealStatus.NEEDS_CLARIFICATION -> {
                SitoIcon(SitoGlyph.Alert, Modifier.size(18.dp), tint = sitoSand)
            }
            MealStatus.CONFIRMED, MealStatus.READY -> {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(sitoLine, CircleShape),
                )
            }
            else -> {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(sitoBronze, CircleShape),
                )
            }
        }
    }
}

/**
 * Fills the first lazy item. It shows the date and advice with a settings button, then the device
 * line, day summary and week chart, then the feed title row, with fixed spacers between sections.
 * It passes the precomputed summary's totals and meal count to DaySummary and the full records
 * list to WeekRhythm.
 */
@Composable
private fun LazyItemScope.TodayExperienceHeader(
    bleState: BleConnectionState,
    onOpenDevice: () -> Unit,
    summary: DayNutritionSummary,
    goalProfile: SitoGoalProfile?,
    onOpenGoal: () -> Unit,
    records: List<MealRecord>,
    onOpenYou: () -> Unit,
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Column(Modifier.weight(1f)) {
            Text(
                todayWeekdayLabel(),
                color = sitoSoft,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                todayShortDateLabel(),
                style = MaterialTheme.typography.headlineLarge,
                modifier = Modifier.padding(top = 1.dp),
            )
            // The advice is chosen from the current hour (0–23) read during composition, so it
            // changes only when the header recomposes.
            Text(
                dayHeaderAdvice(LocalTime.now().hour),
                color = sitoSoft,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(top = 7.dp)
                    .widthIn(max = 255.dp),
            )
        }
        // The settings icon calls the same onOpenYou callback the caller supplies for the You
        // destination.
        SitoIconButton(
            SitoGlyph.Settings,
            onOpenYou,
            Modifier.padding(top = 2.dp),
        )
    }
    Spacer(Modifier.height(20.dp))
    DeviceLine(bleState, onOpenDevice)
    Spacer(Modifier.height(24.dp))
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
    WeekRhythm(records, goalProfile)
    Spacer(Modifier.height(28.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Твоя лента",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        Text(
            todayFeedLabel(),
            color = sitoSoft,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(18.dp))
}

// Maps a list index to the item key supplied by the caller.
class TodayItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Looks up the item at index and passes both the index and the item to the caller's key
     * function; an index outside the list throws from items[index].
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

// Default content type: every item has none.
class TodayItemContentTypeLambda<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read has no effect other than throwing for an out-of-range index, matching the key
        // lambda.
        items[index]
        return null
    }
}

/**
 * A meal entry whose text fields are already formatted strings. image defaults to null and state
 * to Ready when not given, and as a data class it compares and copies by all six fields.
 */
data class MealMoment(
    val time: String,
    val source: String,
    val title: String,
    val subtitle: String,
    val image: Int? = null,
    val state: MealState = MealState.Ready
)

/**
 * Three display states for MealMoment, where Ready is the default.
 */
enum class MealState {
    Ready,
    Processing,
    Clarify
}
