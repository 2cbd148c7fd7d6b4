/*
 * Serializable record of one firmware build: target device and hardware revision range, version
 * and protocol codes, image hash and location, plus raw payload and signature bytes.
 */
package com.example.calorielens.update

import kotlinx.serialization.Serializable

/**
 * Generated equals and hashCode compare the ByteArray fields by reference, not by content.
 */
@Serializable
data class FirmwareRelease(
    val deviceModel: String,
    val hardwareRevisionMin: Int,
    val hardwareRevisionMax: Int,
    val channel: String,
    val version: String,
    val code: Int,
    val otaProtocol: Int,
    val requiredBootstrapCode: Int,
    val resultBleProtocol: Int,
    val imageBytes: Long,
    val imageSha256: String,
    val sourceCommit: String,
    val buildProfile: String,
    val partitionScheme: String,
    val publishedAt: String,
    val imageUrl: String,
    val releaseNotes: String,
    val signedPayload: ByteArray,
    val signature: ByteArray,
)
