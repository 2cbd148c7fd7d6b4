package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.ble.PendantDiagnostics

fun deviceActivityBannerText(state: BleConnectionState): String {
    val connected = state.phase == BleConnectionState.Phase.CONNECTED
    // Connecting phases also count as not connected, so the `connecting` branch below must stay
    // ahead of `!connected`, or scanning would show the offline text.
    val connecting = state.phase == BleConnectionState.Phase.SCANNING || state.phase == BleConnectionState.Phase.CONNECTING
    // With no diagnostics, zero pending is assumed, so the idle texts show.
    val pendingMoments = state.diagnostics?.undeliveredMedia ?: 0
    return when {
        connecting -> "Ищу Sito рядом…"
        !connected -> if (pendingMoments > 0) {
            pendingMomentsText(pendingMoments)
        } else {
            "Нет связи · соберу моменты, когда телефон будет рядом"
        }
        else -> {
            // Idle or blank details fall through to the queue status.
            val detail = state.detail?.takeIf { it.isNotBlank() && it !in DEVICE_IDLE_DETAILS }
            // A live activity detail wins over the paused-queue and pending-count messages.
            if (detail != null) {
                userFacingDeviceActivityDetail(detail)
            } else if (state.diagnostics?.queuePausedForWake == true) {
                "Передача отложена · материалы сохранены"
            } else if (pendingMoments > 0) {
                pendingMomentsText(pendingMoments)
            } else {
                "Все материалы переданы · очередь пуста"
            }
        }
    }
}

// Picks the Russian plural form that agrees with the count.
private fun pendingMomentsText(count: Int): String {
    val moments = when {
        // Examples: 1 and 21 give "момент ждёт", 3 and 24 give "момента ждут", 11–14 and 25 give
        // "моментов ждут".
        count % 10 == 1 && count % 100 != 11 -> "момент ждёт"
        count % 10 in 2..4 && count % 100 !in 12..14 -> "момента ждут"
        else -> "моментов ждут"
    }
    return "$count $moments связи"
}

/**
 * Any detail not matched here shows the generic sync text, so new device wording never reaches the
 * user unmapped.
 */
private fun userFacingDeviceActivityDetail(detail: String): String = when {
    detail.startsWith("Получаю фото") || detail.startsWith("Получаю запись") -> detail
    detail == "Кулон снимает фото" -> "Sito снимает фото"
    detail == "Sito записывает голос" || detail == "Sito завершил запись" || detail == "Sito сохраняет запись" -> detail
    detail == "Карта памяти отвечает медленно" -> detail
    detail.startsWith("Повторяю фото") -> "Повторяю передачу фото"
    detail.startsWith("Запись не получена") -> "Не удалось получить запись"
    // Device-reported errors and size or format faults all collapse into one check prompt.
    detail.startsWith("Кулон:") ||
        detail.contains("неверный размер") ||
        detail.contains("неподдерживаемый формат")
    -> "Нужна проверка Sito"
    else -> "Sito на связи · синхронизирую"
}

@Composable
private fun DeviceStatusChip(connected: Boolean, connecting: Boolean) {
    // `connected` is tested first, so it wins if both flags are set.
    val label = when {
        connected -> "На связи · рядом"
        connecting -> "Ищу Sito…"
        else -> "Нет связи · соберу позже"
    }
    val dot = when {
        connected -> sitoInk
        else -> sitoSoft
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (connected) sitoInk.copy(alpha = 0.05f) else sitoSoft.copy(alpha = 0.13f))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(dot, CircleShape),
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 6.dp),
            color = if (connected) sitoInk else sitoSoft,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
