package com.example.calorielens.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two material flags are required; consentVersion has a default.
 */
@Serializable
internal data class MlDataConsentRequest(
    @SerialName("consent_version")
    val consentVersion: String = "ml-data-consent-2026-08-09",
    @SerialName("future_materials")
    val futureMaterials: Boolean,
    @SerialName("existing_materials")
    val existingMaterials: Boolean,
)
