package com.example.calorielens.ble

/**
 * Diagnostics snapshot reported by the pendant.
 *
 * Fields that are absent stay null; presence flags preserve the distinction between
 * an unsupported sensor and an explicit zero value.
 */
data class PendantDiagnostics(
    val firmware: String? = null,
    val firmwareCode: Int? = null,
    val otaProtocol: Int? = null,
    val bleProtocol: Int? = null,
    val deviceModel: String? = null,
    val hardwareRevision: Int? = null,
    val sdAvailable: Boolean = false,
    val sdTotalMb: Long? = null,
    val sdUsedMb: Long? = null,
    val sdUsedKb: Long? = null,
    val sdFreeMb: Long? = null,
    val batteryPercent: Int? = null,
    val batterySensorAvailable: Boolean = false,
    val audioEngine: String? = null,
    val audioDroppedBlocks: Long = 0,
    val audioQueueHighWater: Int = 0,
    val audioMaxSdWriteMs: Long = 0,
    val photoNackSequence: Long = 0,
    val photoNackSize: Long = 0,
    val photoNackCrc: Long = 0,
    val photoNackTimeout: Long = 0,
    val undeliveredMedia: Int = 0,
    val queuePausedForWake: Boolean = false
)
