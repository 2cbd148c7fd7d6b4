/*
 * Serializable record of a firmware over-the-air session: network credentials, token, confirmed
 * offset and an epoch-millisecond deadline.
 */
package com.example.calorielens.update

import kotlinx.serialization.Serializable

@Serializable
data class FirmwareOtaSession(
  val sessionId: String,
  val ssid: String,
  val password: String,
  val token: String,
  val confirmedOffset: Long,
  val deadlineEpochMs: Long,
)
