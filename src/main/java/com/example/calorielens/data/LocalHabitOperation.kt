/*
 * Holds one local habit operation as serializable data; only kind is required, and each new
 * instance gets a random UUID string id unless one is passed.
 */
package com.example.calorielens.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class LocalHabitOperation(
    val operationId: String = UUID.randomUUID().toString(),
    val kind: String,
    val foodIdentityId: String? = null,
    val attribute: String? = null,
    val value: String? = null,
    val overrideId: String? = null,
    val enabled: Boolean? = null
)
