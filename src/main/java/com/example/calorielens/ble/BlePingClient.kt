package com.example.calorielens.ble

import com.example.calorielens.model.AudioCaptureQuality

/**
 * True only with no failure and the announced block continuing exactly here, e.g. next sequence 4
 * after 2048 bytes matches sequence 4 at offset 2048.
 */
internal fun transferBlockMatches(
    nextSequence: Int,
    receivedBytes: Int,
    failure: String?,
    announcedSequence: Int,
    announcedOffset: Int,
): Boolean = failure == null &&
    nextSequence == announcedSequence &&
    receivedBytes == announcedOffset

/**
 * Null when degraded is absent; other missing or unparsable counters become 0.
 */
internal fun parsePendantAudioQuality(fields: Map<String, String>): AudioCaptureQuality? {
    val degradedText = fields["degraded"] ?: return null
    return AudioCaptureQuality(
        degraded = degradedText.equals("yes", ignoreCase = true),
        droppedBlocks = fields["dropped_blocks"]?.toLongOrNull() ?: 0,
        droppedSamples = fields["dropped_samples"]?.toLongOrNull() ?: 0,
        queueHighWater = fields["queue_hwm"]?.toIntOrNull() ?: 0,
        maxSdWriteMs = fields["max_sd_write_ms"]?.toLongOrNull() ?: 0,
    )
}

/**
 * Rules run in order, so a reason matching several gets the first code.
 */
internal fun transferNackReasonCode(reason: String): String = when {
    reason.startsWith("Пропущен пакет") -> "sequence"
    reason.contains("Размер") || reason == "Получен лишний пакет" || reason == "Файл слишком большой" -> "size"
    reason.contains("Контрольная сумма") -> "crc"
    reason.startsWith("Не все данные пришли") -> "timeout"
    else -> "other"
}

/**
 * Foreground scans actively; background relies on auto-connect.
 */
internal fun foregroundReconnectTransport(appInForeground: Boolean): ReconnectTransport =
    if (appInForeground) ReconnectTransport.ACTIVE_SCAN else ReconnectTransport.BACKGROUND_AUTO_CONNECT

internal fun canStartBleTransport(
    phase: BleLinkPhase,
    hasGatt: Boolean,
    scannerStarted: Boolean,
): Boolean = phase == BleLinkPhase.IDLE && !hasGatt && !scannerStarted

internal fun shouldCompleteBleInitialization(phase: BleLinkPhase): Boolean =
    phase == BleLinkPhase.INITIALIZING

internal fun shouldResumeDeferredQueue(
    phase: BleLinkPhase,
    queuePaused: Boolean,
    alreadyRequested: Boolean,
): Boolean = phase == BleLinkPhase.READY && queuePaused && !alreadyRequested
