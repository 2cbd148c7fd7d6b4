package com.example.calorielens.network

import com.example.calorielens.analytics.AnalyticsEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// Account API client: runs HTTP calls on the IO dispatcher, checks their status,
// turns a failed response into an AccountApiException, and holds the
// serializable request and response models.
internal class AccountApi(
    internal val client: OkHttpClient,
    internal val json: Json,
) {
    /**
     * A status outside acceptedStatuses throws AccountApiException; an accepted response's body is
     * discarded.
     */
    private suspend fun requestEmpty(
        request: Request,
        acceptedStatuses: Set<Int>,
    ) = withContext(Dispatchers.IO) {
        // execute() blocks, hence the IO dispatcher; use closes the response even when decodeError
        // throws.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code !in acceptedStatuses) {
                throw decodeError(response.code, body)
            }
        }
    }

    private fun decodeError(status: Int, body: String): AccountApiException {
        // A body that doesn't decode as ApiError falls back to "http_" plus the status, so a
        // non-JSON 502 becomes "http_502".
        val error = runCatching { json.decodeFromString<ApiError>(body).error }
            .getOrElse { "http_$status" }
        return AccountApiException(status, error)
    }

    @Serializable
    private data class AnalyticsRequest(val events: List<AnalyticsEvent>)

    @Serializable
    private data class AnalyticsResponse(
        @SerialName("accepted_event_ids") val acceptedEventIds: List<String>,
    )

    @Serializable
    private data class ApiError(val error: String)

}
