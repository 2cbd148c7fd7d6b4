/*
 * Serializes one analytics event to JSON with snake_case keys.
 */
package com.example.calorielens.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * When decoding, absent optional fields fall back to null or an empty map, and properties accepts
 * only primitive JSON values.
 */
@Serializable
data class AnalyticsEvent(
  @SerialName("event_id") val eventId: String,
  @SerialName("flow_id") val flowId: String? = null,
  @SerialName("event_name") val eventName: String,
  @SerialName("event_time") val eventTime: String,
  val source: String? = null,
  val result: String? = null,
  val properties: Map<String, JsonPrimitive> = emptyMap(),
)
