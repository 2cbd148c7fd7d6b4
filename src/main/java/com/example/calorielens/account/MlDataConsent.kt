/*
 * Records a user's ML data consent as a kotlinx.serialization record with snake_case JSON keys;
 * fields with defaults may be missing from the input, and denied() builds a refusal of both
 * material kinds.
 */
package com.example.calorielens.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Consent state for the use of data in ML.
 */
@Serializable
data class MlDataConsent(
    @SerialName("consent_version") val consentVersion: String,
    @SerialName("future_materials") val futureMaterials: Boolean,
    @SerialName("existing_materials") val existingMaterials: Boolean,
    @SerialName("granted_at") val grantedAt: String? = null,
    val source: String? = null,
    @SerialName("review_required") val reviewRequired: Boolean = false,
    @SerialName("consent_event_id") val consentEventId: String? = null,
) {
    companion object {
        /**
         * Stamps the current consent version and leaves grantedAt, source and consentEventId null.
         */
        fun denied(): MlDataConsent =
            MlDataConsent(
                consentVersion = ML_DATA_CONSENT_VERSION,
                futureMaterials = false,
                existingMaterials = false,
            )
    }
}
