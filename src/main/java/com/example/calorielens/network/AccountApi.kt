package com.example.calorielens.network

import com.example.calorielens.account.AccountSession
import com.example.calorielens.account.AccountUser
import com.example.calorielens.account.TelegramCompleteResponse
import com.example.calorielens.account.TelegramStartResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Typed client for the backend account-identity service. */
class AccountApi(
    private val client: OkHttpClient = accountHttpClient,
    private val baseUrl: String = "https://account-api.example/calorie-lens-api",
    private val json: Json = Json {
        /**
         * Unknown response fields are ignored. Fields left at default values are still sent in
         * request bodies.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    suspend fun startTelegram(deviceId: String): TelegramStartResponse =
        post(
            path = "/v1/auth/telegram/start",
            body = TelegramStartRequest(
                deviceId,
                "privacy-2026-07-25",
            ),
            successCodes = setOf(200, 201),
        )

    // 202 counts as success and is decoded like 200, so both bodies must fit
    // TelegramCompleteResponse.
    suspend fun completeTelegram(
        challengeId: String,
        pollToken: String,
    ): TelegramCompleteResponse =
        post(
            path = "/v1/auth/telegram/complete",
            body = TelegramCompleteRequest(challengeId, pollToken),
            successCodes = setOf(200, 202),
        )

    /** Starts a session for a test user instead of the Telegram login. Returns the same
     *  [TelegramCompleteResponse] shape as completeTelegram. */
    suspend fun startTestSession(deviceId: String): TelegramCompleteResponse =
        post(
            path = "/v1/auth/test",
            body = TestSessionRequest(
                deviceId,
                "privacy-2026-07-25",
                "<test-auth-secret>",
            ),
            successCodes = setOf(200, 201),
        )

    suspend fun refresh(refreshToken: String): AccountSession =
        post(
            path = "/v1/auth/refresh",
            body = RefreshRequest(refreshToken),
            successCodes = setOf(200, 201),
        )

    /** Backend `PATCH /v1/me` — self-service profile edit. The access token rides in the
     *  Authorization header. */
    suspend fun updateProfile(accessToken: String, displayName: String): AccountUser {
        val request = Request.Builder()
            .url("https://account-api.example/calorie-lens-api/v1/me")
            .patch(json.encodeToString(UpdateProfileRequest(displayName)).toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .build()
        val envelope: UserEnvelope = execute(request, successCodes = setOf(200))
        return envelope.user
    }

    // Inline with reified types so the serializers for the concrete request and response classes
    // are resolved at each call site.
    private suspend inline fun <reified TResponse : Any, reified TBody : Any> post(
        path: String,
        body: TBody,
        successCodes: Set<Int>,
    ): TResponse {
        val request = Request.Builder()
            .url("https://account-api.example/calorie-lens-api$path")
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return execute(request, successCodes)
    }

    // The blocking OkHttp call runs on Dispatchers.IO, so callers may suspend from any thread.
    private suspend inline fun <reified TResponse : Any> execute(
        request: Request,
        successCodes: Set<Int>,
    ): TResponse = withContext(Dispatchers.IO) {
        // use closes the response on every path. The body is read before the status check so error
        // responses can be decoded too. A missing body becomes an empty string.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            // Any status outside successCodes throws, even another 2xx code.
            if (response.code !in successCodes) {
                throw decodeError(response.code, responseBody)
            }
            // Successful bodies must parse as TResponse. An empty body fails here rather than
            // yielding a default.
            json.decodeFromString<TResponse>(responseBody)
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
