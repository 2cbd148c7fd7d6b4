/*
 * Holds a firmware update's saved state as a serializable record: a phase string plus optional
 * image, session and deadline details.
 */
package com.example.calorielens.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing when decoding take their defaults, so confirmedOffset reads as 0 and the rest as
 * null; several keys use snake_case names.
 */
@Serializable
internal data class PersistedFirmwareUpdate(
    val phase: String,
    val version: String? = null,
    val code: Int? = null,
    @SerialName("image_path") val imagePath: String? = null,
    @SerialName("image_sha256") val imageSha256: String? = null,
    @SerialName("confirmed_offset") val confirmedOffset: Long = 0L,
    @SerialName("session_id") val sessionId: String? = null,
    val ssid: String? = null,
    @SerialName("deadline_epoch_ms") val deadlineEpochMs: Long? = null,
    val message: String? = null,
    val release: FirmwareRelease? = null,
)
