/*
 * Bundles one media item's kind, two ids, optional capture time, raw bytes and optional audio
 * quality.
 */
package com.example.calorielens.ble

import com.example.calorielens.model.AudioCaptureQuality

data class PendantMediaPayload(
    val type: PendantMediaType,
    val transportId: Int,
    val eventId: String,
    val capturedAtEpochMs: Long?,
    val bytes: ByteArray,
    val audioQuality: AudioCaptureQuality? = null,
)
