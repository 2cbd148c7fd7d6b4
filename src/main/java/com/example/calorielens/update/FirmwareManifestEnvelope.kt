/*
 * Describes a firmware manifest decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto properties.
 */
package com.example.calorielens.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirmwareManifestEnvelope(
  @SerialName("contract_version") val contractVersion: Int,
  @SerialName("signed_payload") val signedPayload: String,
  val signature: String,
  @SerialName("image_url") val imageUrl: String,
  @SerialName("release_notes") val releaseNotes: String = "",
)
