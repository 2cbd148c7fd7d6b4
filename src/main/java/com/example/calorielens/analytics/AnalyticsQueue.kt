/*
 * Serializable holder for analytics events, defaulting to an empty list.
 */
package com.example.calorielens.analytics

import kotlinx.serialization.Serializable

@Serializable
internal data class AnalyticsQueue(
    val events: List<AnalyticsEvent> = emptyList()
)
