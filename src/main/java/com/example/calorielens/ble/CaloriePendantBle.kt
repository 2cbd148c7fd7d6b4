package com.example.calorielens.ble

import java.util.UUID

/**
 * Identifiers for finding and talking to the pendant: two advertised names accepted during scans,
 * and the GATT service UUID with its control, status, photo-data and audio-data characteristic
 * UUIDs.
 */
object CaloriePendantBle {
    /** BLE-имя устройства. */
    const val DEVICE_NAME: String = "Sito"
    /** Прежнее BLE-имя устройства. */
    const val LEGACY_DEVICE_NAME: String = "Calorie Pendant"

    val SERVICE_UUID: UUID = UUID.fromString("85f516c0-86a9-4f18-b2e2-023f993419c1")
    val CONTROL_UUID: UUID = UUID.fromString("85f516c1-86a9-4f18-b2e2-023f993419c1")
    val STATUS_UUID: UUID = UUID.fromString("85f516c2-86a9-4f18-b2e2-023f993419c1")
    val PHOTO_DATA_UUID: UUID = UUID.fromString("85f516c3-86a9-4f18-b2e2-023f993419c1")
    val AUDIO_DATA_UUID: UUID = UUID.fromString("85f516c4-86a9-4f18-b2e2-023f993419c1")
}
