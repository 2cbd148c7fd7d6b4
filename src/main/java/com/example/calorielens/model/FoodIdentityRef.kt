/*
 * Holds one food's identity and its version numbers, mapped to snake_case serialized field names.
 */
package com.example.calorielens.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if identity_key, canonical_name, food_class or any version field is missing,
 * while an absent food_identity_id becomes null and absent attributes become an empty map.
 */
@Serializable
data class FoodIdentityRef(
    @SerialName("food_identity_id") val foodIdentityId: String? = null,
    @SerialName("identity_key") val identityKey: String,
    @SerialName("canonical_name") val canonicalName: String,
    @SerialName("food_class") val foodClass: String,
    val attributes: Map<String, String> = emptyMap(),
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("default_policy_version") val defaultPolicyVersion: Int
)
