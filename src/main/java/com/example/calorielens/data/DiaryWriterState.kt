/*
 * Serializable record of client and diary device ids with a writer epoch.
 */
package com.example.calorielens.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryWriterState(
    val clientDeviceId: String,
    val diaryDeviceId: String,
    val writerEpoch: Long,
)
