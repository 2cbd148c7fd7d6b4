/*
 * Serializable record of how a meal value was resolved, with optional selected attribute, value
 * and counts.
 */
package com.example.calorielens.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties use snake_case JSON keys; the others serialize under their own names.
 */
@Serializable
data class MealResolutionTrace(
    @SerialName("resolved_by")
    val resolvedBy: String,
    val explanation: String,
    val attribute: String? = null,
    @SerialName("selected_value")
    val selectedValue: String? = null,
    val support: Int? = null,
    val conflicts: Int? = null,
    val editable: Boolean = false,
)
