/*
 * Result of saving pendant media. audioQuality is always null for photos.
 */
package com.example.calorielens.capture

import com.example.calorielens.model.AudioCaptureQuality

data class SavedPendantMedia(
    val path: String,
    val capturedAtMillis: Long,
    val isPhoto: Boolean,
    val audioQuality: AudioCaptureQuality?
)
