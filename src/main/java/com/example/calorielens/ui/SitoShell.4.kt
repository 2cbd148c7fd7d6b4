package com.example.calorielens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A 2x2 grid of entry points, with camera and voice on the highlighted top row.
 */
@Composable
fun AddExperienceSheet(
    onManual: () -> Unit,
    onCamera: () -> Unit,
    onVoice: () -> Unit,
    onGallery: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
    ) {
        Text("Добавить приём", style = MaterialTheme.typography.headlineMedium)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
        ) {
            AddActionTile(
                icon = SitoGlyph.Camera,
                title = "Камера",
                onClick = onCamera,
                modifier = Modifier.weight(1f),
                prominent = true,
            )
            Spacer(Modifier.width(12.dp))
            AddActionTile(
                icon = SitoGlyph.Mic,
                title = "Голосом",
                onClick = onVoice,
                modifier = Modifier.weight(1f),
                prominent = true,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            AddActionTile(
                icon = SitoGlyph.Search,
                title = "Вручную",
                onClick = onManual,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            AddActionTile(
                icon = SitoGlyph.Gallery,
                title = "Из галереи",
                onClick = onGallery,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The modifier has no default because callers pass a RowScope weight, which can only be created
 * inside a Row.
 */
@Composable
private fun AddActionTile(
    icon: SitoGlyph,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier,
    prominent: Boolean = false,
) {
    // The container and content colours are picked as a pair, so the icon and title keep the
    // contrast the colour scheme defines for that container.
    val container = if (prominent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val onContainer = if (prominent) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    Card(
        onClick = onClick,
        modifier = modifier.height(132.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
        // fillMaxSize fills the fixed 132.dp card, so SpaceBetween pins the icon to the top and
        // the title to the bottom whatever the title length.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            SitoIcon(icon, tint = onContainer)
            Text(title, style = MaterialTheme.typography.titleMedium, color = onContainer)
        }
    }
}
