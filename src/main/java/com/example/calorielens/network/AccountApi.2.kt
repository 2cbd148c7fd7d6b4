package com.example.calorielens.network

import com.example.calorielens.account.MlDataConsent
import com.example.calorielens.account.MlDataConsentRequest
import com.example.calorielens.data.DiaryWriterState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AccountApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val json: Json
) {
    /**
     * Success is 204 only. With allDevices false, only the session behind this token is targeted.
     */
    suspend fun logout(accessToken: String, allDevices: Boolean = false) {
        requestEmpty(
            Request.Builder()
                .url("https://api-host.example/calorie-lens-api/v1/auth/logout")
                .post(
                    json.encodeToString(LogoutRequest(allDevices))
                        .toRequestBody(JSON_MEDIA_TYPE)
                )
                .header("Authorization", "Bearer $accessToken")
                .build(),
            setOf(204)
        )
    }

    suspend fun deleteAccount(accessToken: String) {
        requestEmpty(
            Request.Builder()
                .url("https://api-host.example/calorie-lens-api/v1/me")
                .delete()
                .header("Authorization", "Bearer $accessToken")
                .build(),
            setOf(204)
        )
    }

    suspend fun getMlDataConsent(accessToken: String): MlDataConsent {
        val httpRequest = Request.Builder()
            .url("$baseUrl/v1/data-consents/recognition-ml")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        return withContext(Dispatchers.IO) {
            // The body is read in full inside use, before the status check, so the connection is
            // released and decodeError gets the error text. A missing body becomes an empty
            // string.
            client.newCall(httpRequest).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()

                // Only 200 counts as success. Any other code, including other 2xx, is thrown as
                // the error decodeError builds.
                if (response.code !in acceptedStatuses) {
                    throw decodeError(response.code, bodyText)
                }
                // An empty body on a 200 makes decodeFromString throw a serialization exception
                // rather than return a default consent.
                json.decodeFromString<MlDataConsent>(bodyText)
            }
        }
    }

    suspend fun saveMlDataConsent(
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

    suspend fun claimDiaryWriter(
        accessToken: String,
        deviceId: String,
        forceClaim: Boolean = false
    ): DiaryWriterState {
        val httpRequest = Request.Builder()
            .url("https://api-host.example/calorie-lens-api" + "/v1/diary/device/claim")
            .post(
                json.encodeToString(DiaryWriterRequest(deviceId, forceClaim))
                    .toRequestBody(JSON_MEDIA_TYPE)
            )
            .header("Authorization", "Bearer $accessToken")
            .build()
        val acceptedStatuses = setOf(200)
        // The blocking execute() runs on Dispatchers.IO, so callers may suspend from the main
        // thread.
        val response = withContext(Dispatchers.IO) {
            client.newCall(httpRequest).execute().use { httpResponse ->
                val bodyText = httpResponse.body?.string().orEmpty()

                if (httpResponse.code !in acceptedStatuses) {
                    throw decodeError(httpResponse.code, bodyText)
                }
                json.decodeFromString<DiaryWriterResponse>(bodyText)
            }
        }
        // Only these three fields of the wire response reach callers.
        return DiaryWriterState(
            clientDeviceId = response.clientDeviceId,
            diaryDeviceId = response.diaryDeviceId,
            writerEpoch = response.writerEpoch
        )
    }

    private companion object {
        /**
         * The declared charset matches the UTF-8 bytes toRequestBody writes for these JSON
         * strings.
         */
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
