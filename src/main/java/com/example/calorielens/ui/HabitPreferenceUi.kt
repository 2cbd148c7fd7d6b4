/*
 * Holds one habit preference for display: its value, allowed choices, explanation and three flags,
 * with conflicted and suppressed false unless set.
 */
package com.example.calorielens.ui

internal data class HabitPreferenceUi(
    val id: String,
    val foodIdentityId: String,
    val attribute: String,
    val product: String,
    val value: String,
    val allowedValues: List<String>,
    val explanation: String,
    val learned: Boolean,
    val conflicted: Boolean = false,
    val suppressed: Boolean = false
)
