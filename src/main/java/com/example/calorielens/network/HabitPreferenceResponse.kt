/*
 * Holds one habit preference decoded with kotlinx.serialization, where SerialName maps the
 * snake_case JSON keys onto these properties.
 */
package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON fall back to the defaults shown, so only id, food_identity_id,
 * product, attribute and value are required.
 */
@Serializable
data class HabitPreferenceResponse(
    val id: String,
    @SerialName("food_identity_id") val foodIdentityId: String,
    val product: String,
    val attribute: String,
    val value: String,
    @SerialName("allowed_values") val allowedValues: List<String> = emptyList(),
    val mature: Boolean = true,
    @SerialName("support_count") val supportCount: Int = 0,
    @SerialName("conflicting_count") val conflictingCount: Int = 0
)
