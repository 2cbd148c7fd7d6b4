/*
 * Wraps the backend's account endpoints as suspend functions. These cover sign-in, token refresh,
 * profile, consent, diary sync, preferences, habits, analytics, bug reports and media download.
 * Each call builds an OkHttp Request, adds a Bearer access token where the endpoint needs one,
 * runs the blocking call on Dispatchers.IO and compares the status with that call's own set of
 * accepted codes. A status outside the set becomes an AccountApiException through decodeError.
 * Otherwise the body is decoded with the shared Json instance into private serializable models,
 * some of which are then mapped into app types. The instance keeps no per-user state, so callers
 * pass a token into every authenticated call.
 */
package com.example.calorielens.network

import com.example.calorielens.BuildConfig
import com.example.calorielens.account.AccountSession
import com.example.calorielens.account.AccountUser
import com.example.calorielens.account.MlDataConsent
import com.example.calorielens.account.MlDataConsentRequest
import com.example.calorielens.account.SITO_CONSENT_VERSION
import com.example.calorielens.account.TelegramCompleteResponse
import com.example.calorielens.account.TelegramStartResponse
import com.example.calorielens.analytics.AnalyticsEvent
import com.example.calorielens.data.DiaryWriterState
import com.example.calorielens.data.LocalDiaryOperation
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.SitoGoalProfile
import java.io.File
import java.net.HttpURLConnection
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Typed client for the backend account-identity service. */
class AccountApi(
    private val client: OkHttpClient = sharedHttpClient,
    private val baseUrl: String = BuildConfig.BACKEND_BASE_URL,
    private val json: Json = Json {
        /**
         * Lets replies carry fields these models do not declare without failing to decode.
         */
        ignoreUnknownKeys = true
        /**
         * Writes properties that are left at their default values into request bodies, so
         * DiaryOperationRequest still sends media_keys as an empty list.
         */
        encodeDefaults = true
    },
) {
    // Sends the device id together with the current consent version, accepts 200 or 201, and
    // decodes the reply as TelegramStartResponse.
    suspend fun startTelegram(deviceId: String): TelegramStartResponse =
        post(
            path = "/v1/auth/telegram/start",
            body = TelegramStartRequest(
                deviceId,
                SITO_CONSENT_VERSION,
            ),
            successCodes = setOf(200, 201),
        )

    // Accepts 202 as well as 200. Both bodies go through the same decode, so
    // TelegramCompleteResponse must be able to parse whatever the backend returns for either
    // status.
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
                SITO_CONSENT_VERSION,
                "<test-auth-secret>",
            ),
            successCodes = setOf(200, 201),
        )

    // No Authorization header is sent here; the refresh token travels only in the JSON body, and
    // the reply is decoded straight into a new AccountSession.
    suspend fun refresh(refreshToken: String): AccountSession =
        post(
            path = "/v1/auth/refresh",
            body = RefreshRequest(refreshToken),
            successCodes = setOf(200, 201),
        )

    /** Backend `PATCH /v1/me` — self-service profile edit. The access token rides in the
     *  Authorization header. */
    suspend fun updateProfile(accessToken: String, displayName: String?): AccountUser {
        // A null displayName is still written as "display_name": null, because Json keeps its
        // default of emitting explicit nulls.
        val request = Request.Builder()
            .url("$baseUrl/v1/me")
            .patch(json.encodeToString(UpdateProfileRequest(displayName)).toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .build()
        // The reply nests the user under a "user" key, so it is decoded as UserEnvelope and then
        // unwrapped.
        val envelope: UserEnvelope = execute(request, successCodes = setOf(200))
        return envelope.user
    }

    // Shared path for the token-less JSON POSTs. Being inline with reified type parameters lets
    // encodeToString and execute find serializers at each call site, so callers never pass a
    // serializer.
    private suspend inline fun <reified TResponse : Any, reified TBody : Any> post(
        path: String,
        body: TBody,
        successCodes: Set<Int>,
    ): TResponse {
        // The URL is plain string concatenation, so every path starts with a slash and a baseUrl
        // ending in a slash would give a double slash.
        val request = Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // TResponse is inferred from the declared return type of the public caller, for example
        // AccountSession for refresh.
        return execute(request, successCodes)
    }

    // Reads the whole body as text before checking the status, so decodeError can parse the error
    // payload. A missing body becomes an empty string instead of null.
    private suspend inline fun <reified TResponse : Any> execute(
        request: Request,
        successCodes: Set<Int>,
    ): TResponse = withContext(Dispatchers.IO) {
        // use closes the response and its body on every path, including when decodeError's
        // exception is thrown.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            // Any code outside successCodes is an error, so for example a 204 on an endpoint that
            // lists only 200 and 201 throws as well.
            if (response.code !in successCodes) {
                throw decodeError(response.code, responseBody)
            }
            // An empty or malformed body on an accepted status makes decodeFromString throw a
            // serialization exception instead of returning a value.
            json.decodeFromString<TResponse>(responseBody)
        }
    }

    // Only 204 counts as success; allDevices is sent as all_devices, and the reply body is never
    // decoded.
    suspend fun logout(accessToken: String, allDevices: Boolean = false) {
        requestEmpty(
            Request.Builder()
                .url("$baseUrl/v1/auth/logout")
                .post(
                    json.encodeToString(LogoutRequest(allDevices))
                        .toRequestBody(JSON_MEDIA_TYPE)
                )
                .header("Authorization", "Bearer $accessToken")
                .build(),
            setOf(204)
        )
    }

    // Sends DELETE on /v1/me with no body; only 204 counts as success, and the reply body is read
    // only to build an error.
    suspend fun deleteAccount(accessToken: String) {
        requestEmpty(
            Request.Builder()
                .url("$baseUrl/v1/me")
                .delete()
                .header("Authorization", "Bearer $accessToken")
                .build(),
            setOf(204)
        )
    }

    // Repeats the read, check and decode steps of execute inline for GET on the recognition-ml
    // consent, accepting only 200.
    suspend fun getMlDataConsent(accessToken: String): MlDataConsent {
        val httpRequest = Request.Builder()
            .url("$baseUrl/v1/data-consents/recognition-ml")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        return withContext(Dispatchers.IO) {
            client.newCall(httpRequest).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()

                if (response.code !in acceptedStatuses) {
                    throw decodeError(response.code, bodyText)
                }
                json.decodeFromString<MlDataConsent>(bodyText)
            }
        }
    }

    // Uses PUT on the same consent path as getMlDataConsent and returns the stored consent as the
    // backend reports it; internal keeps it visible only inside this module.
    internal suspend fun saveMlDataConsent(
        accessToken: String,
        request: MlDataConsentRequest
    ): MlDataConsent {
        val httpRequest = Request.Builder()
            .url("$baseUrl/v1/data-consents/recognition-ml")
            .put(json.encodeToString(request).toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        return withContext(Dispatchers.IO) {
            client.newCall(httpRequest).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()

                if (response.code !in acceptedStatuses) {
                    throw decodeError(response.code, bodyText)
                }
                json.decodeFromString<MlDataConsent>(bodyText)
            }
        }
    }

    // Claims the diary writer role for this device, and allowTransfer is passed to the backend as
    // allow_transfer. The returned DiaryWriterState is the writer value that appendDiaryOperations
    // later needs.
    suspend fun claimDiaryWriter(
        accessToken: String,
        clientDeviceId: String,
        allowTransfer: Boolean = false
    ): DiaryWriterState {
        val httpRequest = Request.Builder()
            .url("$baseUrl/v1/diary/device/claim")
            .post(
                json.encodeToString(DiaryWriterRequest(clientDeviceId, allowTransfer))
                    .toRequestBody(JSON_MEDIA_TYPE)
            )
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        val response = withContext(Dispatchers.IO) {
            client.newCall(httpRequest).execute().use { httpResponse ->
                val bodyText = httpResponse.body?.string().orEmpty()

                if (httpResponse.code !in acceptedStatuses) {
                    throw decodeError(httpResponse.code, bodyText)
                }
                json.decodeFromString<DiaryWriterResponse>(bodyText)
            }
        }
        // Every field comes from the server reply, not from the argument, so the backend's client
        // device id and writer epoch take precedence.
        return DiaryWriterState(
            clientDeviceId = response.clientDeviceId,
            diaryDeviceId = response.diaryDeviceId,
            writerEpoch = response.writerEpoch
        )
    }

    // Returns only the operation ids the backend lists as accepted, so a caller can compare them
    // against the ids it sent.
    suspend fun appendDiaryOperations(
        accessToken: String,
        writer: DiaryWriterState,
        operations: List<LocalDiaryOperation>,
    ): Set<String> {
        // Each clientCreatedAtMillis becomes an ISO-8601 UTC string through Instant.toString, for
        // example 0 gives 1970-01-01T00:00:00Z. The writer's clientDeviceId and writerEpoch go
        // with the whole batch.
        val requestBody = json.encodeToString(
            DiaryAppendRequest.serializer(),
            DiaryAppendRequest(
                clientDeviceId = writer.clientDeviceId,
                writerEpoch = writer.writerEpoch,
                operations = operations.map { operation ->
                    DiaryOperationRequest(
                        operationId = operation.operationId,
                        mealId = operation.mealId,
                        mealRevision = operation.mealRevision,
                        operation = operation.operation,
                        // Operations without a record are sent with an empty JSON object as payload.
                        payload = operation.record?.let { json.encodeToJsonElement(MealRecord.serializer(), it) }
                            ?: buildJsonObject {},
                        clientCreatedAt = java.time.Instant.ofEpochMilli(operation.clientCreatedAtMillis).toString(),
                    )
                },
            ),
        ).toRequestBody(JSON_MEDIA_TYPE)
        // Sent as a POST with the Bearer header; the body was already encoded with the explicit
        // DiaryAppendRequest serializer above.
        val request = Request.Builder()
            .url("$baseUrl/v1/diary/operations")
            .post(requestBody)
            .header("Authorization", "Bearer $accessToken")
            .build()
        // toSet collapses repeated ids, so a list of [a, a, b] yields {a, b}.
        return requestJson<DiaryAppendResponse>(request, expectedCodes = setOf(HttpURLConnection.HTTP_OK))
            .acceptedOperationIds
            .toSet()
    }

    // Decodes each meal payload as a MealRecord, then overwrites its revision with meal_revision
    // from the outer object. As a result the outer value wins over any revision held inside the
    // payload.
    suspend fun diarySnapshot(accessToken: String): List<MealRecord> {
        val request = Request.Builder()
            .url("$baseUrl/v1/diary/snapshot")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Only 200 is accepted; a payload that does not decode as MealRecord fails the whole
        // snapshot, not just that meal.
        return requestJson<DiarySnapshotResponse>(request, expectedCodes = setOf(HttpURLConnection.HTTP_OK))
            .meals
            .map { meal ->
                json.decodeFromJsonElement(MealRecord.serializer(), meal.payload)
                    .copy(revision = meal.mealRevision)
            }
    }

    // Accepts 200 only and decodes with the explicit AccountPreferences serializer.
    suspend fun preferences(accessToken: String): AccountPreferences {
        val request = Request.Builder()
            .url("$baseUrl/v1/preferences")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // setOf(HTTP_OK) means 200 is the only status accepted.
                if (response.code !in setOf(HttpURLConnection.HTTP_OK)) {
                    throw decodeError(response.code, body)
                }
                json.decodeFromString(AccountPreferences.serializer(), body)
            }
        }
    }

    // Sends base_revision next to the goal profile, and a null goalProfile is written as
    // goal_profile: null. Any reply other than 200 surfaces as AccountApiException carrying that
    // status.
    suspend fun savePreferences(
        accessToken: String,
        baseRevision: Long,
        goalProfile: SitoGoalProfile?,
    ): AccountPreferences {
        val request = Request.Builder()
            .url("$baseUrl/v1/preferences")
            .put(
                json.encodeToString(
                    SavePreferencesRequest.serializer(),
                    SavePreferencesRequest(baseRevision, goalProfile),
                ).toRequestBody(JSON_MEDIA_TYPE),
            )
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Runs the PUT on the IO dispatcher and decodes the stored preferences from a 200 reply.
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

    // The type argument of requestJson is inferred from the declared return type
    // HabitProfileResponse.
    suspend fun habitProfile(accessToken: String): HabitProfileResponse {
        val request = Request.Builder()
            .url("$baseUrl/v1/habits")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        return requestJson(request, expectedCodes = setOf(HttpURLConnection.HTTP_OK))
    }

    // Calls that change habit settings, overrides and suppressions: each builds a request,
    // sends it on the IO dispatcher, and checks or decodes the reply.
    suspend fun setHabitLearning(
        accessToken: String,
        enabled: Boolean
    ): HabitLearningResponse {
        // The flag is sent as learning_enabled in a PATCH to the habit settings path.
        val encoded = json.encodeToString(
            HabitLearningRequest(enabled)
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$baseUrl/v1/habits/settings")
            .patch(encoded)
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Only 200 counts as success; the reply is decoded as HabitLearningResponse and returned
        // as is.
        val acceptedStatuses = setOf(200)
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.code !in acceptedStatuses) throw decodeError(response.code, body)
                json.decodeFromString<HabitLearningResponse>(body)
            }
        }
    }

    // addPathSegment percent-encodes overrideId, so a slash inside the id stays within one path
    // segment. toHttpUrl throws IllegalArgumentException if baseUrl is not a valid http or https
    // URL.
    suspend fun deleteHabitOverride(accessToken: String, overrideId: String) {
        val url = "$baseUrl/v1/habits/overrides".toHttpUrl()
            .newBuilder()
            .addPathSegment(overrideId)
            .build()
        // Only 204 counts as success here, unlike the 200 expected by the other habit calls.
        requestEmpty(
            Request.Builder()
                .url(url)
                .delete()
                .header("Authorization", "Bearer $accessToken")
                .build(),
            setOf(204)
        )
    }

    // Returns nothing; a 200 reply is trusted only once its decoded id is confirmed to be
    // non-blank.
    suspend fun saveHabitOverride(
        accessToken: String,
        foodIdentityId: String,
        attribute: String,
        value: String
    ) {
        val encoded = json.encodeToString(
            HabitOverrideRequest(
                foodIdentityId,
                attribute,
                value
            )
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$baseUrl/v1/habits/overrides")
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
        // A blank id throws IllegalStateException even though the status was 200.
        check(response.id.isNotBlank())
    }

    // Sets or clears a suppression for one food identity and attribute pair, using PUT on the
    // suppressions path.
    suspend fun setHabitSuppression(
        accessToken: String,
        foodIdentityId: String,
        attribute: String,
        suppressed: Boolean
    ) {
        val encoded = json.encodeToString(
            HabitSuppressionRequest(
                foodIdentityId,
                attribute,
                suppressed
            )
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$baseUrl/v1/habits/suppressions")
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
        // The echoed suppressed flag must match the request; a 200 reply that reports the opposite
        // value throws IllegalStateException.
        check(response.suppressed == suppressed)
    }

    /** Sends one batch of analytics events and returns the ids the backend accepted. */
    suspend fun submitAnalytics(accessToken: String, events: List<AnalyticsEvent>): List<String> {
        val request = Request.Builder()
            .url("$baseUrl/v1/analytics/events")
            .post(json.encodeToString(AnalyticsRequest(events)).toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .build()
        // The body is wrapped as {"events": [...]}, and the accepted_event_ids list is returned
        // without removing duplicates.
        return requestJson<AnalyticsResponse>(request, expectedCodes = setOf(200)).acceptedEventIds
    }

    /** Sends one bug report with its JPEG screenshot, Base64-encoded in the JSON body. */
    suspend fun submitBugReport(
        accessToken: String,
        clientReportId: String,
        description: String,
        screen: String,
        createdAtEpochMs: Long,
        diagnostics: Map<String, String>,
        screenshotJpeg: ByteArray,
    ) {
        // Uses the standard Base64 alphabet with padding and no line breaks, which grows the data
        // by about a third: a 300 KB screenshot becomes about 400 KB of text.
        val body = BugReportRequest(
            clientReportId,
            description,
            screen,
            createdAtEpochMs,
            diagnostics,
            "image/jpeg",
            Base64.getEncoder().encodeToString(screenshotJpeg),
        )
        // The encoded report goes out as a JSON POST with the Bearer header.
        val request = Request.Builder()
            .url("$baseUrl/v1/bug-reports")
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Accepts 200 or 201; the reply must decode as BugReportResponse, but its fields are not
        // passed back to the caller.
        requestJson<BugReportResponse>(request, expectedCodes = setOf(200, 201))
    }

    /**
     * Downloads the photo or audio of one capture into destinationDirectory. Returns null when the
     * backend has no such media (404).
     */
    suspend fun downloadCaptureMedia(
        accessToken: String,
        eventId: String,
        mediaKind: String,
        destinationDirectory: File,
    ): File? {
        // Builds /v1/diary/media/{eventId}/{mediaKind}, percent-encoding each segment.
        val url = "$baseUrl/v1/diary/media".toHttpUrl()
            .newBuilder()
            .addPathSegment(eventId)
            .addPathSegment(mediaKind)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Unlike the other calls, this one checks the status before reading the body, so a 200
        // body can be streamed to disk instead of being loaded as text.
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (response.code == 404) return@use null
                // Any status other than 404 or 200 reads the body only to build the error.
                if (response.code != 200) throw decodeError(response.code, response.body?.string().orEmpty())
                // Phone voice notes are AAC, pendant audio is WAV; the file name keeps the kind.
                val extension = when {
                    // A photo is always saved with a jpg extension, whatever content type the
                    // reply declares.
                    mediaKind == "photo" -> "jpg"
                    // A reply typed as audio/mp4 gives m4a; any other or missing content type
                    // falls through to wav.
                    response.body?.contentType()?.subtype == "mp4" -> "m4a"
                    else -> "wav"
                }
                // Creates missing parent directories; its Boolean result is ignored, so a failure
                // only shows up when the file is opened.
                destinationDirectory.mkdirs()
                // For example, eventId e1, kind audio and an mp4 reply give e1-audio.m4a. An
                // existing file with that name is overwritten.
                val target = File(destinationDirectory, "$eventId-$mediaKind.$extension")
                // Copies the stream straight to the file in chunks; checkNotNull throws
                // IllegalStateException if the reply has no body.
                checkNotNull(response.body).byteStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                // The File is returned from use, and the response is closed once the copy
                // finishes.
                target
            }
        }
    }

    // Account API client: runs HTTP calls on the IO dispatcher, checks their status,
    // turns a failed response into an AccountApiException, and holds the
    // serializable request and response models.
    private suspend fun requestEmpty(
        request: Request,
        acceptedStatuses: Set<Int>,
    ) = withContext(Dispatchers.IO) {
        // Reads the body only so that decodeError can see it; on an accepted status the body is
        // discarded and Unit is returned.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code !in acceptedStatuses) {
                throw decodeError(response.code, body)
            }
        }
    }

    // Returns the exception instead of throwing it, so each caller writes throw and the compiler
    // sees that the branch ends there.
    private fun decodeError(status: Int, body: String): AccountApiException {
        // Takes the error field of a JSON body such as {"error":"token_expired"}. A body that is
        // not JSON or lacks the field, such as an HTML 502 page, falls back to http_502.
        val error = runCatching { json.decodeFromString<ApiError>(body).error }
            .getOrElse { "http_$status" }
        return AccountApiException(status, error)
    }

    // Wraps the batch as {"events": [...]}.
    @Serializable
    private data class AnalyticsRequest(val events: List<AnalyticsEvent>)

    // The accepted ids arrive under accepted_event_ids.
    @Serializable
    private data class AnalyticsResponse(
        @SerialName("accepted_event_ids") val acceptedEventIds: List<String>,
    )

    // Only the error string is read, and any other keys are ignored by the Json settings.
    @Serializable
    private data class ApiError(val error: String)

    // Runs the call on the IO dispatcher and decodes the body, or throws the decoded API error
    // when the status code is not one of the expected ones.
    private suspend inline fun <reified T> requestJson(
        request: Request,
        expectedCodes: Set<Int>,
    ): T = withContext(Dispatchers.IO) {
        /**
         * Follows the same steps as execute, and the type argument T is reified for
         * decodeFromString.
         */
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code !in expectedCodes) {
                throw decodeError(response.code, body)
            }
            json.decodeFromString(body)
        }
    }

    // Serializable bug report request and response payloads.
    @Serializable
    private data class BugReportRequest(
        @SerialName("client_report_id")
        val clientReportId: String,
        val description: String,
        val screen: String,
        @SerialName("created_at_ms")
        val createdAtEpochMs: Long,
        val diagnostics: Map<String, String>,
        @SerialName("screenshot_content_type")
        val screenshotContentType: String,
        @SerialName("screenshot_base64")
        val screenshotBase64: String
    )

    // duplicate is false when the reply omits it.
    @Serializable
    private data class BugReportResponse(
        val id: String,
        val status: String,
        val duplicate: Boolean = false
    )

    /**
     * JSON keys of the snake_case fields come from SerialName; operation and payload have none,
     * so their property names are the keys.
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

    // mealId is decoded but not used by diarySnapshot, which relies on payload and mealRevision.
    @Serializable
    private data class DiarySnapshotMeal(
        @SerialName("meal_id") val mealId: String,
        @SerialName("meal_revision") val mealRevision: Int,
        val payload: JsonElement,
    )

    // The snapshot reply is a single meals array.
    @Serializable
    private data class DiarySnapshotResponse(
        val meals: List<DiarySnapshotMeal>
    )

    // Sent by claimDiaryWriter.
    @Serializable
    private data class DiaryWriterRequest(
        @SerialName("client_device_id") val clientDeviceId: String,
        @SerialName("allow_transfer") val allowTransfer: Boolean
    )

    // Copied field by field into DiaryWriterState by claimDiaryWriter.
    @Serializable
    private data class DiaryWriterResponse(
        @SerialName("diary_device_id") val diaryDeviceId: String,
        @SerialName("client_device_id") val clientDeviceId: String,
        @SerialName("writer_epoch") val writerEpoch: Long
    )

    // A PATCH body holding only the learning flag.
    @Serializable
    private data class HabitLearningRequest(
        @SerialName("learning_enabled") val learningEnabled: Boolean,
    )

    // attribute and value are free strings passed through unchanged.
    @Serializable
    private data class HabitOverrideRequest(
        @SerialName("food_identity_id") val foodIdentityId: String,
        val attribute: String,
        val value: String,
    )

    // Only the presence of a non-blank id is checked.
    @Serializable
    private data class HabitOverrideResponse(
        val id: String,
    )

    // -- Habit suppression --

    @Serializable
    private data class HabitSuppressionRequest(
        @SerialName("food_identity_id") val foodIdentityId: String,
        val attribute: String,
        val suppressed: Boolean,
    )

    // Compared with the requested flag in setHabitSuppression.
    @Serializable
    private data class HabitSuppressionResponse(
        val suppressed: Boolean,
    )

    // -- Auth endpoints --

    @Serializable
    private data class LogoutRequest(
        @SerialName("all_devices") val allDevices: Boolean,
    )

    // The only body of the refresh call.
    @Serializable
    private data class RefreshRequest(
        @SerialName("refresh_token") val refreshToken: String,
    )

    // A nullable goal profile is encoded as an explicit null.
    @Serializable
    private data class SavePreferencesRequest(
        @SerialName("base_revision") val baseRevision: Long,
        @SerialName("goal_profile") val goalProfile: SitoGoalProfile?
    )

    // The consent version sent is SITO_CONSENT_VERSION at the time of the call.
    @Serializable
    private data class TelegramStartRequest(
        @SerialName("device_id") val deviceId: String,
        @SerialName("consent_version") val consentVersion: String
    )

    // Both values come from the earlier start step.
    @Serializable
    private data class TelegramCompleteRequest(
        @SerialName("challenge_id") val challengeId: String,
        @SerialName("poll_token") val pollToken: String
    )

    // Mirrors TelegramStartRequest, with an extra client field.
    @Serializable
    private data class TestSessionRequest(
        @SerialName("device_id")
        val deviceId: String,
        @SerialName("consent_version")
        val consentVersion: String,
        val client: String,
    )

    // display_name may be null.
    @Serializable
    private data class UpdateProfileRequest(
        @SerialName("display_name")
        val displayName: String?,
    )

    // The reply nests the user under a "user" key.
    @Serializable
    private data class UserEnvelope(
        val user: AccountUser,
    )

    // The writer epoch and client device id apply to every operation in the batch.
    @Serializable
    private data class DiaryAppendRequest(
        @SerialName("client_device_id") val clientDeviceId: String,
        @SerialName("writer_epoch") val writerEpoch: Long,
        val operations: List<DiaryOperationRequest>,
    )

    // The ids arrive as a list and are turned into a set by appendDiaryOperations.
    @Serializable
    private data class DiaryAppendResponse(
        @SerialName("accepted_operation_ids") val acceptedOperationIds: List<String>,
    )

    private companion object {
        // toRequestBody on a String encodes the text with this type's UTF-8 charset.
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
