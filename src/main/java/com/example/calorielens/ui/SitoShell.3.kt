package com.example.calorielens.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DeviceStatCard(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size or weight applies outside the border. Padding
    // is added last, which puts it inside the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, SitoLine, RoundedCornerShape(8.dp))
            .padding(14.dp)
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = SitoSoft)
        // The copy keeps the bodyLarge style and changes only the size to 22sp.
        Text(
            value,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp),
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun DeviceInfoTile(icon: SitoGlyph, label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, SitoLine, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 10dp start padding below sets the gap between this 18dp icon and the text.
        SitoIcon(icon, modifier = Modifier.size(18.dp), tint = SitoInk)
        Column(modifier = Modifier.padding(start = 10.dp)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = SitoSoft)
            // One line only, so a long value is cut off rather than growing the tile taller than
            // its neighbours.
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}
