package com.example.calorielens.network

import com.example.calorielens.data.DiaryWriterState
import com.example.calorielens.data.LocalDiaryOperation
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.SitoGoalProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.HttpURLConnection

/**
 * Unknown response fields are ignored by default, so extra server keys do not break decoding.
 */
class AccountApi(
    private val client: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun appendDiaryOperations(
        accessToken: String,
        writer: DiaryWriterState,
        operations: List<LocalDiaryOperation>,
    ): Set<String> {
        // The writer's device id and epoch are sent with every batch, and each operation carries
        // the meal revision it was based on. An empty operations list still makes a request.
        val requestBody = json.encodeToString(
            DiaryAppendRequest.serializer(),
            DiaryAppendRequest(
                clientDeviceId = writer.clientDeviceId,
                writerEpoch = writer.writerEpoch,
                operations = operations.map { operation ->
                    DiaryOperationRequest(
                        operationId = operation.operationId,
                        mealId = operation.mealId,
                        baseMealRevision = operation.mealRevision,
                        operation = operation.operation,
                        // Operations without a record are sent with an empty JSON object as payload.
                        payload = operation.record?.let { json.encodeToJsonElement(MealRecord.serializer(), it) }
                            ?: buildJsonObject {},
                        clientCreatedAt = java.time.Instant.ofEpochMilli(operation.clientCreatedAtMillis).toString(),
                    )
                },
            ),
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/diary/operations")
            .post(requestBody)
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Only operations whose ids come back here were accepted by the server; callers should
        // treat the rest as not yet applied. Repeated ids collapse into one entry.
        return requestJson<DiaryAppendResponse>(request, expectedCodes = setOf(HttpURLConnection.HTTP_OK))
            .acceptedOperationIds
            .toSet()
    }

    suspend fun diarySnapshot(accessToken: String): List<MealRecord> {
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/diary/snapshot")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Each meal's revision is taken from the snapshot entry, not from its payload, so any
        // revision inside the decoded record is overwritten.
        return requestJson<DiarySnapshotResponse>(request, expectedCodes = setOf(HttpURLConnection.HTTP_OK))
            .meals
            .map { meal ->
                json.decodeFromJsonElement(MealRecord.serializer(), meal.payload)
                    .copy(mealRevision = meal.mealRevision)
            }
    }

    suspend fun preferences(accessToken: String): AccountPreferences {
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/preferences")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        // execute() blocks the calling thread, so the call runs on the IO dispatcher, and use
        // closes the response even when decoding throws.
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.code !in setOf(HttpURLConnection.HTTP_OK)) {
                    throw decodeError(response.code, body)
                }
                json.decodeFromString(AccountPreferences.serializer(), body)
            }
        }
    }

    // baseRevision is the preferences revision this change starts from. A null goalProfile is sent
    // as is, and the returned preferences are the server's result.
    suspend fun savePreferences(
        accessToken: String,
        baseRevision: Long,
        goalProfile: SitoGoalProfile?,
    ): AccountPreferences {
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/preferences")
            .put(
                json.encodeToString(
                    SavePreferencesRequest.serializer(),
                    SavePreferencesRequest(baseRevision, goalProfile),
                ).toRequestBody(JSON_MEDIA_TYPE),
            )
            .header("Authorization", "Bearer $accessToken")
            .build()
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.code !in setOf(HttpURLConnection.HTTP_OK)) {
                    throw decodeError(response.code, body)
                }
                json.decodeFromString(AccountPreferences.serializer(), body)
            }
        }
    }

    suspend fun habitProfile(accessToken: String): HabitProfileResponse {
        val request = Request.Builder()
            .url("https://api.calorielens.example/calorie-lens-api/v1/habits")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        // The decoded type comes from this function's return type.
        return requestJson(request, expectedCodes = setOf(HttpURLConnection.HTTP_OK))
    }

    // Runs the call on the IO dispatcher and decodes the body, or throws the decoded API error
    // when the status code is not one of the expected ones.
    private suspend inline fun <reified T> requestJson(
        request: Request,
        expectedCodes: Set<Int>,
    ): T = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code !in expectedCodes) {
                throw decodeError(response.code, body)
            }
            json.decodeFromString(body)
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
