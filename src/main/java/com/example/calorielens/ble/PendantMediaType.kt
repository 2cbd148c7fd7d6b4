/*
 * Lists the two media kinds a PendantMediaPayload can carry.
 */
package com.example.calorielens.ble

enum class PendantMediaType {
    PHOTO,
    AUDIO,
}
