package com.example.calorielens.model

import kotlinx.serialization.Serializable

/**
 * Activity levels of the goal profile. Stored by name: the legacy values stay readable and are
 * mapped onto the current ones by normalizedActivity().
 */
@Serializable
enum class SitoActivity {
    INACTIVE,
    LOW_ACTIVE,
    ACTIVE,
    VERY_ACTIVE,
    @Deprecated("Legacy value, normalized to INACTIVE") LOW,
    @Deprecated("Legacy value, normalized to ACTIVE") MEDIUM,
    @Deprecated("Legacy value, normalized to VERY_ACTIVE") HIGH,
    @Deprecated("Legacy value, normalized to VERY_ACTIVE") VERY_HIGH
}
