package com.example.calorielens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus

// Draws one meal entry as a tappable row with its thumbnail, title, time, source and status marker.
@Composable
fun MealTimelineRow(
    record: MealRecord,
    onOpen: (MealRecord) -> Unit,
) {
    // Only a pendant photo that still has no audio counts as received; this switches both the
    // title and the subline to the voice prompt.
    val hasReceivedPendantPhoto = record.media.photoPath != null &&
        record.media.audioPath == null &&
        record.source in setOf(MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO)
    // Analysis item names win over the status text. The fallback applies only when analysis or
    // items is null, so an empty item list gives an empty title.
    val title = record.analysis?.items?.joinToString(separator = " · ") { item ->
        item.name
    } ?: when (record.status) {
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
    // This has no else branch, so every MealStatus needs its own case here.
    val subline = when (record.status) {
        MealStatus.QUEUED -> when {
            // This is checked before errorMessage, so a photo waiting for voice shows the voice
            // prompt even after an earlier error.
            record.queueReason == MealQueueReason.WAITING_FOR_VOICE || hasReceivedPendantPhoto -> "Можно добавить голос"
            record.errorMessage != null -> "Повторяю анализ"
            else -> "Ждёт отправки на анализ"
        }
        MealStatus.PROCESSING -> "Разбираем блюдо"
        MealStatus.NEEDS_CLARIFICATION -> "Нужно уточнить"
        MealStatus.FAILED -> "Нажми, чтобы повторить"
        MealStatus.CONFIRMED, MealStatus.READY -> {
            // Shows "~ ккал" when the analysis has no calorie total.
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
        // The thumbnail is null when there is no photo, and the box then shows the source glyph on
        // the source colour.
        val thumbnail = rememberMealThumbnail(record.media.photoPath)
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(record.source.color()),
            contentAlignment = Alignment.Center,
        ) {
            if (thumbnail != null) {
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
        // weight(1f) gives the text the leftover width, so long titles ellipsize and the status
        // marker stays at the right edge.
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
            Text(
                text = subline,
                color = statusColor(record.status),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        // The alert icon marks entries that need the user; a neutral dot marks finished ones, and
        // a bronze dot marks queued or processing ones.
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
