package com.example.calorielens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json

/**
 * A canonical PCM WAV header is 44 bytes, so sample data starts after it.
 */
private const val WAV_HEADER_BYTES = 44

private const val AUDIO_SAMPLE_RATE_HZ = 16_000

/**
 * 16-bit samples: one second at 16 kHz is 32,000 bytes per channel.
 */
private const val AUDIO_BYTES_PER_SAMPLE = 2

private val storageJson = Json {
    // Stored JSON with extra fields still decodes instead of throwing.
    ignoreUnknownKeys = true
    prettyPrint = true
}

private val appColorScheme = lightColorScheme(
    primary = Color(0xFF147B4F),
    secondary = Color(0xFF1656A1),
    tertiary = Color(0xFFE74936),
    background = Color(0xFFF6F9F4),
    surface = Color.White,
    error = Color(0xFFB3261E),
)

@Composable
private fun CalorieLensApp() {
    MaterialTheme(
        colorScheme = appColorScheme,
    ) {
        AppNavigationRoot()
    }
}

private const val MAX_PENDANT_MEDIA_PER_TYPE = 3

private const val PENDANT_MEDIA_TYPE_PHOTO = "photo"

private const val PENDANT_MEDIA_TYPE_AUDIO = "audio"
