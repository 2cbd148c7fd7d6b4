/*
 * Holds metadata for one stored media file, serializable with kotlinx.serialization.
 */
package com.example.calorielens

import kotlinx.serialization.Serializable

/**
 * When eventId is absent, decoding fills it with the id value.
 */
@Serializable
data class StoredPendantMedia(
    val id: String,
    val eventId: String = id,
    val type: String,
    val fileName: String,
    val createdAtMillis: Long,
    val byteCount: Long,
)
