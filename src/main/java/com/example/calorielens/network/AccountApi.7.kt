package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

class AccountApi {

    /**
     * JSON keys come from SerialName, so Kotlin properties can be renamed without changing the
     * wire format.
     */
    @Serializable
    private data class DiaryOperationRequest(
        @SerialName("operation_id") val operationId: String,
        @SerialName("meal_id") val mealId: String,
        @SerialName("meal_revision") val mealRevision: Int,
        val operation: String,
        val payload: JsonElement,
        @SerialName("media_keys") val mediaKeys: List<String> = emptyList(),
        @SerialName("client_created_at") val clientCreatedAt: String,
    )

    @Serializable
    private data class DiarySnapshotMeal(
        @SerialName("meal_id") val mealId: String,
        @SerialName("meal_revision") val mealRevision: Int,
        val payload: JsonElement,
    )
}
