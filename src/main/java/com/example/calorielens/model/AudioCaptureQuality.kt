package com.example.calorielens.model

import kotlinx.serialization.Serializable

/** Strain indicators of the audio recording chain. */
@Serializable
data class AudioCaptureQuality(
    val degraded: Boolean = false,
    val droppedBlocks: Long = 0,
    val droppedSamples: Long = 0,
    val queueHighWater: Int = 0,
    val maxSdWriteMs: Long = 0,
)
