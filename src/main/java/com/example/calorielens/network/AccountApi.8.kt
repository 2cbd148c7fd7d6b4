package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class AccountApi {
    private companion object

    /**
     * Without SerialName, the property name is the JSON key, so renaming meals changes the format.
     */
    @Serializable
    internal data class DiarySnapshotResponse(
        val meals: List<DiarySnapshotMeal>
    )

    /**
     * SerialName pins the snake_case JSON keys, so these properties can be renamed without
     * changing the wire format.
     */
    @Serializable
    private data class DiaryWriterRequest(
        @SerialName("client_device_id") val clientDeviceId: String,
        @SerialName("allow_transfer") val allowTransfer: Boolean
    )

    @Serializable
    private data class DiaryWriterResponse(
        @SerialName("diary_device_id") val diaryDeviceId: String,
        @SerialName("client_device_id") val clientDeviceId: String,
        @SerialName("writer_epoch") val writerEpoch: Long
    )
}
