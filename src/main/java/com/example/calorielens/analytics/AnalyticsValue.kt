/*
 * Wraps an analytics value as text, a Long or a boolean; each variant builds its JSON primitive
 * once, at construction, and exposes it through primitive.
 */
package com.example.calorielens.analytics

import kotlinx.serialization.json.JsonPrimitive

sealed interface AnalyticsValue {
    val primitive: JsonPrimitive

    data class Text(
        val value: String
    ) : AnalyticsValue {
        override val primitive = JsonPrimitive(value)
    }

    data class Number(
        val value: Long
    ) : AnalyticsValue {
        override val primitive = JsonPrimitive(value)
    }

    data class Flag(
        val value: Boolean
    ) : AnalyticsValue {
        override val primitive = JsonPrimitive(value)
    }
}
