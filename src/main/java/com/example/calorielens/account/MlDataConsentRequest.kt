/*
 * Holds the ML data consent choices, serialized as JSON with snake_case keys.
 */
package com.example.calorielens.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both consent flags must be given; the version defaults to ML_DATA_CONSENT_VERSION.
 */
@Serializable
internal data class MlDataConsentRequest(
    @SerialName("consent_version")
    val consentVersion: String = ML_DATA_CONSENT_VERSION,
    @SerialName("future_materials")
    val futureMaterials: Boolean,
    @SerialName("existing_materials")
    val existingMaterials: Boolean,
)
