/*
 * Holds just the two consent toggles, without version, timestamp or audit fields.
 */
package com.example.calorielens.account

data class MlDataConsentChoice(
    val futureMaterials: Boolean,
    val existingMaterials: Boolean,
)
