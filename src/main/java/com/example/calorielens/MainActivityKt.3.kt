package com.example.calorielens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.ble.PendantDiagnostics

// Card with the device title, detail text, optional diagnostics,
// and the connect and disconnect buttons.
@Composable
private fun PendantConnectionCard(
    state: BleConnectionState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Устройство",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(text = state.detail)
            // Null diagnostics add no row, so the buttons follow the detail text directly.
            state.diagnostics?.let { diagnostics ->
                PendantDiagnosticsRow(diagnostics = diagnostics)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while scanning or connecting, so onConnect cannot fire again while an
                // attempt is already running.
                Button(
                    modifier = Modifier.weight(1f),
                    enabled = state.phase != BleConnectionState.Phase.SCANNING &&
                        state.phase != BleConnectionState.Phase.CONNECTING,
                    onClick = onConnect
                ) {
                    Text(
                        when (state.phase) {
                            BleConnectionState.Phase.SCANNING -> "Поиск..."
                            BleConnectionState.Phase.CONNECTING -> "Подключение..."
                            // When connected, the same onConnect callback serves as a reconnect;
                            // every phase not listed falls to the default label.
                            BleConnectionState.Phase.CONNECTED -> "Переподключить"
                            else -> "Найти пендант"
                        }
                    )
                }

                // Shown only when connected. With weights 1 and 0.7 the connect button takes about
                // 59% of the row. Without this button, the connect button fills the row alone.
                if (state.phase == BleConnectionState.Phase.CONNECTED) {
                    OutlinedButton(
                        modifier = Modifier.weight(0.7f),
                        onClick = onDisconnect
                    ) {
                        Text("Отключить")
                    }
                }
            }
        }
    }
}
