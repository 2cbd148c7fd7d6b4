package com.example.calorielens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.ble.PendantDiagnostics

// A row that shows the pendant's battery and microSD card status.
@Composable
private fun PendantDiagnosticsRow(diagnostics: PendantDiagnostics) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both cards use weight 1, so they split the row width equally.
        Card(modifier = Modifier.weight(1f)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text("Батарея", style = MaterialTheme.typography.labelMedium)
                // A null percentage still shows the "%" sign after a dash.
                Text(
                    text = diagnostics.batteryPercent?.let { "$it%" } ?: "—%",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (diagnostics.batterySensorAvailable) {
                        "Данные кулона"
                    } else {
                        "Нужен датчик напряжения"
                    },
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Card(modifier = Modifier.weight(1f)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text("microSD", style = MaterialTheme.typography.labelMedium)
                Text(
                    text = when {
                        // Availability is checked first, so a missing card reads "Не найдена" even
                        // when usage figures are present; a present card with unknown usage falls
                        // through to "Подключена".
                        !diagnostics.sdAvailable -> "Не найдена"
                        diagnostics.sdUsedKb != null -> formatUsedStorage(diagnostics.sdUsedKb)
                        else -> "Подключена"
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                // This line does not check sdAvailable, so it shows free space whenever sdFreeMb
                // is set.
                Text(
                    text = diagnostics.sdFreeMb?.let {
                        "Свободно ${formatMegabytes(it)}"
                    } ?: "Объём неизвестен",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

private fun formatUsedStorage(kilobytes: Long): String {
    // Integer division truncates. 1536 KB shows as "1 МБ занято", and anything under 1024 stays in
    // KB.
    if (kilobytes < 1024) return "$kilobytes КБ занято"
    return "${kilobytes / 1024} МБ занято"
}

private fun formatMegabytes(megabytes: Long): String {
    // Truncates the same way. 1536 MB shows as "1 ГБ", and 1023 MB stays in MB.
    if (megabytes >= 1024) return "${megabytes / 1024} ГБ"
    return "$megabytes МБ"
}
