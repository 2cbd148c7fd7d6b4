package com.example.calorielens.ble

/**
 * The kind of bytes a PendantMediaPayload carries.
 */
internal enum class PendantMediaType {
    PHOTO,
    AUDIO,
}
