/*
 * Sends meal captures, photos and barcodes to the backend over OkHttp and decodes the JSON replies
 * into MealAnalysis, all on Dispatchers.IO. analyzeCapture builds a multipart form and goes
 * through executeAuthenticated, which adds a bearer token from the session manager and turns
 * failures into MealApiException with a status, a retry flag and a user-facing message.
 * analyzeMeal and lookupBarcode add the token through accountAuthorization, make one attempt and
 * fail with IllegalStateException.
 */
package com.example.calorielens.network

import android.content.Context
import android.net.Uri
import com.example.calorielens.BuildConfig
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.model.AudioCaptureQuality
import com.example.calorielens.model.MealAnalysis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Built once on first access by Kotlin's lazy; every MealApi using the default shares this client
 * and its connection pool, and the 100-second call timeout bounds the whole call.
 */
internal val sharedHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .readTimeout(95, TimeUnit.SECONDS)
        .callTimeout(100, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}

/**
 * Picks the content type from the extension, ignoring case: "clip.M4A" becomes "m4a" and maps to
 * audio/mp4, while a file with no extension gets application/octet-stream.
 */
internal fun audioMimeType(file: File): String {
    return when (file.extension.lowercase()) {
        "wav" -> "audio/wav"
        "m4a", "mp4" -> "audio/mp4"
        else -> "application/octet-stream"
    }
}

class MealApi(
    context: Context,
    private val client: OkHttpClient = sharedHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val baseUrl: String = BuildConfig.BACKEND_BASE_URL,
) {
    // Built from the application context, so the manager does not keep the caller's context.
    private val sessionManager = AccountSessionManager(context.applicationContext)

    suspend fun analyzeCapture(
        eventId: String,
        capturedAtMillis: Long,
        source: String,
        photoFile: File? = null,
        audioFile: File? = null,
        audioQuality: AudioCaptureQuality? = null,
    ): MealAnalysis = withContext(Dispatchers.IO) {
        // Fails with IllegalArgumentException before any file is read, so a capture always carries
        // at least one media part.
        require(photoFile != null || audioFile != null) { "Capture needs photo or audio" }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("event_id", eventId)
            .addFormDataPart("captured_at_ms", capturedAtMillis.toString())
            .addFormDataPart("source", source)
            .apply {
                // The whole file is read into memory, and the photo is always labelled image/jpeg
                // whatever its extension.
                if (photoFile != null) addFormDataPart("photo", photoFile.name, photoFile.readBytes().toRequestBody("image/jpeg".toMediaType()))
                if (audioFile != null) addFormDataPart(
                    "audio",
                    audioFile.name,
                    audioFile.readBytes().toRequestBody(audioMimeType(audioFile).toMediaType()),
                )
                // The quality fields are sent only when quality is given, each as its decimal
                // string.
                if (audioQuality != null) {
                    addFormDataPart("audio_degraded", audioQuality.degraded.toString())
                    addFormDataPart("audio_dropped_blocks", audioQuality.droppedBlocks.toString())
                    addFormDataPart("audio_dropped_samples", audioQuality.droppedSamples.toString())
                    addFormDataPart("audio_queue_hwm", audioQuality.queueHighWater.toString())
                    addFormDataPart("audio_max_sd_write_ms", audioQuality.maxSdWriteMs.toString())
                }
            }
            .build()
        val raw = executeAuthenticated("$baseUrl/v1/analyze-capture", body)
        // With ignoreUnknownKeys, extra fields are accepted; a reply that still cannot be decoded
        // becomes a retryable MealApiException with no status, keeping the cause.
        runCatching { json.decodeFromString<MealAnalysis>(raw) }.getOrElse { cause ->
            throw MealApiException(
                null,
                true,
                "Сервер вернул неполный результат. Материал сохранён.",
                cause,
            )
        }
    }

    suspend fun analyzeMeal(context: Context, imageUri: Uri): MealAnalysis = withContext(Dispatchers.IO) {
        // openInputStream may return null; use accepts null, and the elvis then throws
        // IllegalStateException.
        val bytes = context.contentResolver.openInputStream(imageUri).use {
            it?.readBytes() ?: error("Cannot read image")
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", "meal.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val request = Request.Builder().url("$baseUrl/analyze-meal").post(body)
            .accountAuthorization()
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // error throws IllegalStateException, so callers of this method get no
            // MealApiException and no 401 retry.
            if (!response.isSuccessful) error(apiError(response.code))
            json.decodeFromString<MealAnalysis>(text)
        }
    }

    suspend fun lookupBarcode(barcode: String): MealAnalysis = withContext(Dispatchers.IO) {
        val body = json.encodeToString(mapOf("barcode" to barcode)).toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$baseUrl/lookup-barcode").post(body)
            .accountAuthorization()
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Barcode-specific messages take precedence; any other failing code falls back to
            // apiError, for example 429 gives the rate-limit message.
            if (!response.isSuccessful) error(
                when (response.code) {
                    400 -> "Код считан, но его формат не поддерживается"
                    404 -> "Код считан, но товара пока нет в подключённых каталогах"
                    502, 503, 504 -> "Код считан, но каталог временно недоступен"
                    else -> apiError(response.code)
                },
            )
            json.decodeFromString<MealAnalysis>(text)
        }
    }

    // Fetches the token and sets it as a bearer Authorization header on the builder it returns.
    private suspend fun Request.Builder.accountAuthorization(): Request.Builder {
        val token = sessionManager.accessToken()
        return header("Authorization", "Bearer $token")
    }

    // A 401 on the first attempt triggers one retry with a forced token refresh.
    private suspend fun executeAuthenticated(url: String, body: RequestBody): String {
        var mustRefresh = false
        // Attempt 0 asks for a token without forcing a refresh; if attempt 1 also gets a 401, the
        // code is no longer skipped and falls to the non-success branch as a non-retryable 401.
        repeat(2) { attempt ->
            val token = try {
                // Any failure to get a token, of any type, becomes a non-retryable 401 so the user
                // is told to sign in again.
                sessionManager.accessToken(mustRefresh)
            } catch (cause: Throwable) {
                throw MealApiException(401, false, "Не удалось обновить вход. Открой Sito и войди снова.", cause)
            }
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer $token")
                .build()
            val response = try {
                // Only IOException is wrapped, as a retryable error with no status; other
                // exceptions propagate unchanged.
                client.newCall(request).execute()
            } catch (cause: IOException) {
                throw MealApiException(null, true, "Нет связи с сервером. Материал сохранён на телефоне.", cause)
            }
            response.use { httpResponse ->
                val text = httpResponse.body?.string().orEmpty()
                if (httpResponse.code == 401 && attempt == 0) {
                    mustRefresh = true
                    // Leaves this iteration's lambda after use has closed the response, so the
                    // loop moves on to the forced-refresh attempt.
                    return@repeat
                }
                if (!httpResponse.isSuccessful) {
                    throw MealApiException(
                        httpResponse.code,
                        httpResponse.code == 429 || httpResponse.code == 408 || httpResponse.code >= 500,
                        apiError(httpResponse.code),
                    )
                }
                return text
            }
        }
        throw MealApiException(401, false, "Не удалось обновить вход. Открой Sito и войди снова.")
    }

    // Branches are checked in order, so 504 gets the timeout message before the 500..599 range is
    // tried.
    private fun apiError(code: Int): String = when (code) {
        400, 413, 415, 422 -> "Сервер не смог принять этот материал. Файл сохранён на телефоне."
        408, 504 -> "Обработка заняла слишком много времени. Материал сохранён."
        429 -> "Сервер временно ограничил обработку. Материал сохранён."
        401 -> "Не удалось обновить вход. Открой Sito и войди снова."
        in 500..599 -> "Сервис распознавания временно недоступен. Материал сохранён."
        else -> "Не удалось отправить материал на анализ. Код ответа: $code."
    }

}
