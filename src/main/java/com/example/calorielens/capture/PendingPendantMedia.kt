/*
 * Serializable record of a saved pendant capture, carrying the same fields as a save result plus
 * its event id.
 */
package com.example.calorielens.capture

import com.example.calorielens.model.AudioCaptureQuality
import kotlinx.serialization.Serializable

@Serializable
data class PendingPendantMedia(
    val eventId: String,
    val capturedAtMillis: Long,
    val path: String,
    val isPhoto: Boolean,
    val audioQuality: AudioCaptureQuality? = null
) {
    /**
     * Gives distinct keys for a photo and audio from one event, such as "e1:photo" and "e1:audio".
     */
    val key: String
        get() = "$eventId:${if (isPhoto) "photo" else "audio"}"
}
