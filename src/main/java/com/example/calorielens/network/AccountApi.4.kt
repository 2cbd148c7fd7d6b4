package com.example.calorielens.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Calls that change habit settings, overrides and suppressions: each builds a request,
// sends it on the IO dispatcher, and checks or decodes the reply.
class AccountApi(
    private val client: OkHttpClient,
    private val json: Json
) {
    suspend fun setHabitLearning(
        accessToken: String,
        enabled: Boolean
    ): HabitLearningResponse {
        val encoded = json.encodeToString(
            HabitLearningRequest(enabled)
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/habits/settings")
            .patch(encoded)
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        // execute blocks the calling thread, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // use closes the response even when the status check throws. The body is read before
            // that check so the error can carry its text; a missing body becomes an empty string.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Any other status, including other 2xx codes, throws whatever decodeError builds.
                if (response.code !in acceptedStatuses) throw decodeError(response.code, body)
                // An empty or malformed body makes decoding throw a SerializationException.
                json.decodeFromString<HabitLearningResponse>(body)
            }
        }
    }

    suspend fun deleteHabitOverride(accessToken: String, overrideId: String) {
        // addPathSegment percent-encodes overrideId, so a slash or question mark in it stays
        // inside one path segment instead of changing the route.
        val url = "https://api.calorielens.example/calorie-lens-api/v1/habits/overrides".toHttpUrl()
            .newBuilder()
            .addPathSegment(overrideId)
            .build()
        // Only 204 counts as success here, unlike the 200 expected by the other calls.
        requestEmpty(
            Request.Builder()
                .url(url)
                .delete()
                .header("Authorization", "Bearer $accessToken")
                .build(),
            setOf(204)
        )
    }

    suspend fun saveHabitOverride(
        accessToken: String,
        queryText: String,
        title: String,
        combination: String
    ) {
        val encoded = json.encodeToString(
            HabitOverrideRequest(
                queryText,
                title,
                combination
            )
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/habits/overrides")
            .put(encoded)
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        val response = withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { httpResponse ->
                val body = httpResponse.body?.string().orEmpty()
                if (httpResponse.code !in acceptedStatuses) throw decodeError(httpResponse.code, body)
                json.decodeFromString<HabitOverrideResponse>(body)
            }
        }
        // A 200 reply carrying a blank id is treated as failure and throws IllegalStateException.
        check(response.id.isNotBlank())
    }

    suspend fun setHabitSuppression(
        accessToken: String,
        memberId: String,
        title: String,
        suppressed: Boolean
    ) {
        val encoded = json.encodeToString(
            HabitSuppressionRequest(
                memberId,
                title,
                suppressed
            )
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/habits/suppressions")
            .put(encoded)
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        val response = withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { httpResponse ->
                val body = httpResponse.body?.string().orEmpty()
                if (httpResponse.code !in acceptedStatuses) throw decodeError(httpResponse.code, body)
                json.decodeFromString<HabitSuppressionResponse>(body)
            }
        }
        // A 200 reply whose suppressed flag differs from the one sent still fails here, with
        // IllegalStateException.
        check(response.suppressed == suppressed)
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
