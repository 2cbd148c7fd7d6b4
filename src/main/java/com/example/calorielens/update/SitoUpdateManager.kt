/*
 * Checks a remote release manifest for a newer build, then downloads that build's APK into the app
 * cache and accepts it only if its size and SHA-256 match the manifest. checkForUpdate fetches the
 * manifest and hands it to parseUpdateManifest, which yields a SitoUpdateInfo only for a higher
 * version code. downloadAndVerify takes that info and reuses a cached file that still verifies.
 * Otherwise it streams the APK into a .part file, hashing as it writes, and renames the file once
 * both checks pass. Both calls run on Dispatchers.IO, and the base URL can be overridden with the
 * sito.updateBaseUrl system property.
 */
package com.example.calorielens.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class SitoUpdateManager(
    context: Context,
    private val client: OkHttpClient = updateHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    private val appContext = context.applicationContext

    // Throws on a non-success status or an invalid manifest. A missing body becomes an empty
    // string, which fails decoding. The installed long version code is narrowed with toInt before
    // comparison.
    suspend fun checkForUpdate(): SitoUpdateInfo? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${System.getProperty("sito.updateBaseUrl") ?: "https://updates.example/calorie-lens"}/Sito.release.json")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Сервер обновлений недоступен (${response.code})")
            }
            parseUpdateManifest(
                raw = response.body?.string().orEmpty(),
                expectedApplicationId = "app.sito.mobile",
                installedVersionCode = PackageInfoCompat.getLongVersionCode(
                    appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                ).toInt(),
                json = json
            )
        }
    }

    suspend fun downloadAndVerify(
        update: SitoUpdateInfo,
        onProgress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // MAX_APK_BYTES is 150 MiB, so sizes from 1 to 157,286,400 bytes are accepted.
        require(update.bytes in 1..MAX_APK_BYTES) { "Некорректный размер APK" }

        val updatesDir = File(appContext.cacheDir, "updates").apply { mkdirs() }

        // An already downloaded and verified APK is reused as is.
        val destination = File(updatesDir, "Sito-${update.versionCode}.apk")
        // verifyFile rehashes the whole file, so a truncated or altered copy falls through to a
        // fresh download.
        if (destination.isFile && verifyFile(destination, update)) {
            return@withContext destination
        }

        // A leftover partial file from an earlier attempt is removed so only this download's bytes
        // are written.
        val partial = File(updatesDir, "${destination.name}.part").apply { delete() }
        val request = Request.Builder()
            .url("${System.getProperty("sito.updateBaseUrl") ?: "https://updates.example/calorie-lens"}/Sito.apk")
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Не удалось скачать APK (${response.code})")
                }
                val body = response.body ?: throw IllegalStateException("Сервер вернул пустой APK")
                // contentLength is -1 when the server sends no length, so this only rejects a
                // declared oversize. The check inside the loop enforces the limit in every case.
                val declaredSize = body.contentLength()
                if (declaredSize > MAX_APK_BYTES) {
                    throw IllegalStateException("APK слишком большой")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastProgress = -1

                body.byteStream().use { input ->
                    partial.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            if (downloaded > MAX_APK_BYTES) {
                                throw IllegalStateException("APK превысил допустимый размер")
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // Progress is measured against the manifest size. For example,
                            // 52,428,800 of 104,857,600 bytes gives 50. coerceIn caps the value at
                            // 100 if more bytes arrive than declared, and onProgress fires only
                            // when the percentage changes.
                            val progress = ((downloaded * 100) / update.bytes).toInt().coerceIn(0, 100)
                            if (progress != lastProgress) {
                                lastProgress = progress
                                onProgress(progress)
                            }
                        }
                    }
                }

                // Both checks run after the streams are closed, so they cover the complete .part
                // file.
                if (downloaded != update.bytes) {
                    throw IllegalStateException("Размер скачанного APK не совпал")
                }
                // toHex produces lowercase hex, matching the sha256 that parseUpdateManifest
                // lowercased.
                if (digest.toHex() != update.sha256) {
                    throw IllegalStateException("Проверка целостности APK не пройдена")
                }
            }

            // Clears the copy that failed verification so the rename has a free target.
            destination.delete()
            if (!partial.renameTo(destination)) {
                throw IllegalStateException("Не удалось подготовить APK к установке")
            }
            onProgress(100)
            destination
        } catch (error: Throwable) {
            partial.delete()
            throw error
        }
    }

    private fun verifyFile(file: File, update: SitoUpdateInfo): Boolean {
        // A length mismatch returns false without reading the file.
        if (file.length() != update.bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.toHex() == update.sha256
    }

    // Masking maps each signed byte to 0..255, and padding keeps two digits each, so 0x0a becomes
    // "0a" and SHA-256 gives 64 characters. digest() also resets the digest.
    private fun MessageDigest.toHex(): String = digest().joinToString("") {
        (it.toInt() and 0xff).toString(16).padStart(2, '0')
    }

    private companion object {
        const val MAX_APK_BYTES = 150L * 1024L * 1024L
        const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
    }
}

/**
 * Built once on first use. callTimeout bounds the whole call, body reading included, so a download
 * slower than three minutes fails.
 */
private val updateHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.MINUTES)
        .build()
}

// Validates the manifest; returns null when the offered version is not newer than the installed one.
fun parseUpdateManifest(
    raw: String,
    expectedApplicationId: String,
    installedVersionCode: Int,
    json: Json = Json { ignoreUnknownKeys = true }
): SitoUpdateInfo? {
    // ignoreUnknownKeys lets extra manifest fields pass, but malformed JSON throws.
    val manifest = json.decodeFromString(ReleaseManifest.serializer(), raw)
    require(manifest.applicationId == expectedApplicationId) {
        "Обновление предназначено для другого приложения"
    }
    require(manifest.versionName.isNotBlank()) { "В манифесте нет версии" }
    require(manifest.versionCode > 0) { "Некорректный код версии" }
    require(manifest.bytes > 0L) { "Некорректный размер APK" }
    // Exactly 64 hex digits in either case are accepted.
    require(Regex("^[0-9a-fA-F]{64}$").matches(manifest.sha256)) { "Некорректный SHA-256" }
    // Validation comes first, so a bad manifest throws even when no update would be offered. With
    // 42 installed, a manifest code of 42 returns null and 43 returns info.
    if (manifest.versionCode <= installedVersionCode) {
        return null
    }
    return SitoUpdateInfo(
        manifest.versionName,
        manifest.versionCode,
        manifest.sha256.lowercase(Locale.ROOT),
        manifest.bytes
    )
}
