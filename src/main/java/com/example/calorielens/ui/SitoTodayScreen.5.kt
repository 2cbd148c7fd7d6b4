package com.example.calorielens.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calorielens.ble.BleConnectionState

@Composable
private fun DeviceLine(bleState: BleConnectionState, onClick: () -> Unit) {
    // Every phase other than CONNECTED counts as not connected.
    val connected = bleState.phase == BleConnectionState.Phase.CONNECTED
    val status = if (connected) "рядом, ловит момент" else "не подключён"
    val diagnostics = bleState.diagnostics
    // Null when diagnostics or batteryPercent is missing, which hides the charge text; 72 becomes
    // "72%".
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
            streamsSize = 5.dp,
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
            // Same 7.dp size as the pulse dot, so the status text starts at the same offset in
            // both states.
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(7.dp)
                    .background(sitoSoft, CircleShape),
            )
        }
        // Weight 1f gives the status all leftover width, so a long status is ellipsized while the
        // charge and chevron stay visible.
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
    val infinite = rememberInfiniteTransition(label = "connectionPulse")
    // The dot swings 0.9x to 1.3x over 1200 ms, then back, so one full pulse takes 2400 ms.
    val scale by infinite.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            tween(1200, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "connectionPulseScale",
    )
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
