package com.example.calorielens.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

@Composable
private fun NavAction(icon: SitoGlyph, label: String, active: Boolean, onClick: () -> Unit) {
    Column(
        Modifier
            .width(76.dp)
            .height(58.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        SitoIcon(
            icon,
            Modifier.size(23.dp),
            if (active) sitoInk else sitoSoft,
            if (active) 2f else 2f,
        )
        Text(
            label,
            Modifier.padding(top = 3.dp),
            color = if (active) sitoInk else sitoSoft,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}

/**
 * Both sides use the device's current zone, so the answer can change if the zone setting changes.
 */
fun Long.isToday(): Boolean =
    Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .toLocalDate() == LocalDate.now()

/**
 * The year is left out, so the same calendar day in different years gives the same key.
 */
fun Long.dayKey(): String =
    Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
        .format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))

fun Long.timeLabel(): String =
    Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .toLocalTime()
        .format(DateTimeFormatter.ofPattern("HH:mm"))

fun Long.dayAndTimeLabel(): String =
    dayKey() + " · " + timeLabel()

/**
 * Weekday names come back lowercase in the ru locale, so the first letter is raised to make a
 * heading.
 */
fun todayWeekdayLabel(): String =
    LocalDate.now()
        .format(DateTimeFormatter.ofPattern("EEEE", Locale("ru")))
        .replaceFirstChar { it.uppercase(Locale.ROOT) }

fun todayShortDateLabel(): String =
    LocalDate.now()
        .format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))

fun todayFeedLabel(): String =
    todayWeekdayLabel() + ", " + todayShortDateLabel()

// Whole numbers without a fraction, others with one decimal digit.
fun Double.rounded(): String =
    if (this % 1.0 == 0.0) roundToInt().toString()
    else String.format(Locale.US, "%.1f", this)

// Accepts both comma and dot as the decimal separator.
fun String.decimalOrNull(): Double? =
    replace(',', '.').toDoubleOrNull()

// Groups thousands with spaces.
fun Int.spacedNumber(): String =
    String.format(Locale.US, "%,d", this).replace(',', ' ')

/**
 * Minutes are not wrapped into hours, so 3725 seconds reads "62:05".
 */
fun formatSeconds(seconds: Int): String =
    String.format("%02d:%02d", seconds / 60, seconds % 60)

/**
 * Only the last digit picks the form, so 21 gives "приём" and 23 gives "приёма"; negative counts
 * give a negative remainder and fall through to "приёмов".
 */
fun pluralMeals(count: Int): String {
    val mod10 = count % 10
    return when {
        mod10 == 1 -> "приём"
        mod10 in 2..4 -> "приёма"
        else -> "приёмов"
    }
}

fun MealSource.isPendant(): Boolean =
    this == MealSource.PENDANT_PHOTO ||
        this == MealSource.PENDANT_AUDIO ||
        this == MealSource.PENDANT_PHOTO_AUDIO

fun MealSource.shortLabel(): String = when (this) {
    MealSource.MANUAL -> "Вручную"
    MealSource.PHONE_CAMERA -> "Камера"
    MealSource.GALLERY -> "Галерея"
    MealSource.BARCODE -> "Код"
    MealSource.PHONE_VOICE -> "Голос"
    else -> "Sito"
}

/**
 * Every PENDANT-prefixed source reads "Sito"; any other source not listed in shortLabel also falls
 * back to "Sito".
 */
fun MealSource.label(): String =
    if (name.startsWith("PENDANT")) "Sito" else shortLabel()

/**
 * Audio from the pendant and from the phone share the microphone glyph; unlisted sources get the
 * camera glyph.
 */
fun MealSource.glyph(): SitoGlyph = when (this) {
    MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO -> SitoGlyph.Pendant
    MealSource.PENDANT_AUDIO, MealSource.PHONE_VOICE -> SitoGlyph.Mic
    MealSource.MANUAL -> SitoGlyph.Edit
    MealSource.GALLERY -> SitoGlyph.Gallery
    MealSource.BARCODE -> SitoGlyph.Grid
    else -> SitoGlyph.Camera
}

fun MealSource.color(): Color = when (this) {
    MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO -> sitoBronze.copy(alpha = 0.18f)
    MealSource.PENDANT_AUDIO, MealSource.PHONE_VOICE -> sitoCream
    MealSource.MANUAL -> sitoGold.copy(alpha = 0.45f)
    else -> sitoSand.copy(alpha = 0.42f)
}

/**
 * Statuses not listed here, including any added later, get the soft colour.
 */
fun statusColor(status: MealStatus): Color = when (status) {
    MealStatus.NEEDS_CLARIFICATION, MealStatus.FAILED -> sitoCoral
    MealStatus.QUEUED, MealStatus.PROCESSING -> sitoBronze
    else -> sitoSoft
}
