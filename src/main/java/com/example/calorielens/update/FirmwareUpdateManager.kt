/*
 * Manages over-the-air firmware updates for the device, with the phone as the go-between.
 * checkForUpdate fetches and verifies a signed manifest. downloadAndVerify stores an image whose
 * size and SHA-256 match that manifest. uploadToDevice joins the device's temporary Wi-Fi network,
 * sends the signed manifest, resumes the upload from the offset the device confirms, and activates
 * the image. Each phase is written to a JSON state file, and the session goes to
 * FirmwareOtaSessionStore. After a restart, restoredState, restoredSession and
 * restoredReleaseAndImage rebuild progress from those files. markComplete ends the cycle.
 */
package com.example.calorielens.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import app.sito.mobile.R
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * The internet client is shared and built on first use; the three-minute call timeout bounds a
 * whole manifest or image download.
 */
internal val firmwareInternetClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS).callTimeout(3, TimeUnit.MINUTES).build()
}

/**
 * The local client has longer read, write and call limits, because one PUT carries the whole
 * remaining image to the device.
 */
internal val firmwareLocalClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES)
        .callTimeout(7, TimeUnit.MINUTES).build()
}

class FirmwareUpdateManager(
    context: Context,
    private val internetClient: OkHttpClient = firmwareInternetClient,
    private val json: Json = Json { ignoreUnknownKeys = false },
) {
    private val appContext = context.applicationContext
    // noBackupFilesDir keeps the state file and cached images out of Android auto-backup.
    private val stateFile = File(appContext.noBackupFilesDir, "firmware-update/state.json")
    private val sessionStore = FirmwareOtaSessionStore(appContext, json)
    // The key resource is read and parsed only on first access, so a malformed key surfaces in the
    // first check, not at construction.
    private val publicKey by lazy {
        appContext.resources.openRawResource(R.raw.sito_firmware_public_key)
            .bufferedReader().use { it.readText() }
            .let(::parseEcPublicKey)
    }

    suspend fun checkForUpdate(installedVersion: String?, installedCode: Int?, otaProtocol: Int?, deviceModel: String = EXPECTED_DEVICE_MODEL, hardwareRevision: Int = 1): FirmwareUpdateState = withContext(Dispatchers.IO) {
        // Without a reported firmware code and OTA protocol, the device cannot take a Wi-Fi update
        // at all.
        if (installedCode == null || otaProtocol == null) return@withContext FirmwareUpdateState.BootstrapRequired(installedVersion)
        val request = Request.Builder()
            .url("${System.getProperty("sito.updateBaseUrl") ?: "https://updates.example/calorie-lens"}/firmware/stable/manifest.json")
            .get().build()
        val release = internetClient.newCall(request).execute().use { response ->
            when {
                // A 404 is taken to mean no release is published, and reports the installed
                // version or a fallback label.
                response.code == HttpURLConnection.HTTP_NOT_FOUND -> return@withContext FirmwareUpdateState.UpToDate(installedVersion ?: "неизвестна")
                !response.isSuccessful -> throw IllegalStateException("Сервер прошивок недоступен (${response.code})")
                else -> parseAndVerifyFirmwareManifest(response.body?.string().orEmpty(), "stable", publicKey, json)
            }
        }
        require(release.deviceModel == deviceModel) { "Прошивка предназначена для другой модели Sito" }
        require(hardwareRevision in release.hardwareRevisionMin..release.hardwareRevisionMax) { "Прошивка несовместима с этой ревизией Sito" }
        // The device must speak at least the release's OTA protocol; if it reports 2 and the
        // release needs 3, this throws.
        require(otaProtocol >= release.otaProtocol) { "Нужна однократная USB-bootstrap прошивка" }
        // With installed code 12, a release coded 12 reports UpToDate and one coded 13 reports
        // Available.
        if (release.code <= installedCode) FirmwareUpdateState.UpToDate(installedVersion ?: release.version) else FirmwareUpdateState.Available(release)
    }

    suspend fun downloadAndVerify(release: FirmwareRelease, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val directory = File(appContext.noBackupFilesDir, "firmware-update").apply { mkdirs() }
        val target = File(directory, "Sito-${release.code}.bin")
        // A cached image of the exact signed length and hash is reused without downloading, and
        // the state is reset to ready.
        if (target.isFile && target.verifyFirmwareFile(release)) {
            persist(PersistedFirmwareUpdate(PHASE_READY, release.version, release.code, target.absolutePath, release.imageSha256, release = release))
            return@withContext target
        }
        // Any leftover partial file is discarded, so each download starts from byte zero.
        val partial = File(directory, "Sito-${release.code}.bin.part").apply { delete() }
        persist(PersistedFirmwareUpdate(PHASE_DOWNLOADING, release.version, release.code, release = release))
        try {
            val request = Request.Builder().url(release.imageUrl).get().build()
            internetClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Не удалось скачать прошивку (${response.code})")
                val body = checkNotNull(response.body) { "Сервер вернул пустую прошивку" }
                // Content length -1 means the size is unknown; the running count in the loop still
                // enforces the limit.
                if (body.contentLength() != -1L && body.contentLength() != release.imageBytes) throw IllegalStateException("Размер прошивки не совпал с подписанным манифестом")
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    partial.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // The download aborts as soon as it passes the signed size, before the
                            // excess is written.
                            if (downloaded > release.imageBytes) throw IllegalStateException("Прошивка больше подписанного размера")
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // With imageBytes 2,000,000 and 500,000 bytes downloaded, this gives
                            // 25; onProgress fires only when the percentage changes.
                            val percent = (downloaded * 100 / release.imageBytes).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
                require(downloaded == release.imageBytes) { "Прошивка загрузилась не полностью" }
                // toHex produces lowercase hex, the only form the manifest regex accepts, so a
                // plain string comparison is enough.
                require(digest.digest().toHex() == release.imageSha256) { "SHA-256 загруженной прошивки не совпал" }
            }
            target.delete()
            // The verified image replaces any old target only after both checks pass; a failed
            // rename is reported as an error.
            require(partial.renameTo(target)) { "Не удалось зафиксировать прошивку на телефоне" }
            persist(PersistedFirmwareUpdate(PHASE_READY, release.version, release.code, target.absolutePath, release.imageSha256, release = release))
            onProgress(100)
            target
        } catch (error: Throwable) {
            partial.delete()
            persist(PersistedFirmwareUpdate(PHASE_INTERRUPTED, release.version, release.code, message = error.message, release = release))
            throw error
        }
    }

    // The session is saved before the state record, and the record keeps the confirmed offset,
    // SSID and deadline for a later resume.
    fun persistHandoff(release: FirmwareRelease, image: File, session: FirmwareOtaSession) {
        sessionStore.save(session)
        persist(PersistedFirmwareUpdate(PHASE_HANDOFF, release.version, release.code, image.absolutePath, release.imageSha256, session.confirmedOffset, session.sessionId, session.ssid, session.deadlineEpochMs, release = release))
    }

    suspend fun uploadToDevice(release: FirmwareRelease, image: File, session: FirmwareOtaSession, onState: (FirmwareUpdateState) -> Unit) {
        // WifiNetworkSpecifier needs API 29, so older Android versions are refused up front.
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Wi\u2011Fi OTA поддерживается на Android 10 и новее" }
        require(System.currentTimeMillis() < session.deadlineEpochMs) { "Сессия обновления истекла" }
        // State is persisted before the phone leaves its current network, so a process death
        // during the switch still restores as interrupted.
        persistHandoff(release, image, session)
        onState(FirmwareUpdateState.WaitingForWifi(session.ssid))
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        val specifier = WifiNetworkSpecifier.Builder().setSsid(session.ssid).setWpa2Passphrase(session.password).build()
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setNetworkSpecifier(specifier).build()
        // This suspends until the temporary network is available, or fails after
        // WIFI_CONNECT_TIMEOUT_MS.
        val acquired = requestNetwork(connectivity!!, request)
        try {
            // Bind the device client to the temporary Wi-Fi network so requests reach the device's access point.
            val client = firmwareLocalClient.newBuilder().socketFactory(acquired.network.socketFactory).build()
            client.postManifest(release, session)
            val offset = client.getConfirmedOffset(session)
            // A device offset outside 0..imageBytes is rejected; an offset equal to imageBytes
            // means the whole image is already there, so no bytes are sent.
            require(offset in 0..release.imageBytes) { "Sito вернул неверную позицию загрузки" }
            if (offset < release.imageBytes) client.uploadImage(release, image, session, offset, onState)
            else onState(FirmwareUpdateState.Uploading(release.version, 100))
            onState(FirmwareUpdateState.Verifying(release.version))
            client.activateImage(release, session)
            // The device should now reboot into the new image; the confirmed offset is recorded as
            // the full size.
            persist(PersistedFirmwareUpdate(PHASE_REBOOTING, release.version, release.code, image.absolutePath, release.imageSha256, release.imageBytes, session.sessionId, release = release))
            onState(FirmwareUpdateState.Reconnecting(release.version))
        } catch (error: Throwable) {
            persist(PersistedFirmwareUpdate(PHASE_INTERRUPTED, release.version, release.code, image.absolutePath, release.imageSha256, message = error.message, sessionId = session.sessionId, release = release))
            throw error
        } finally {
            // Unregistering the callback releases the temporary network request on every path;
            // runCatching swallows an unregister that throws.
            runCatching { connectivity.unregisterNetworkCallback(acquired.callback) }
        }
    }

    fun restoredState(): FirmwareUpdateState {
        // A missing or undecodable state file reads as Idle.
        val persisted = runCatching { json.decodeFromString<PersistedFirmwareUpdate>(stateFile.readText()) }.getOrNull() ?: return FirmwareUpdateState.Idle
        return when (persisted.phase) {
            PHASE_COMPLETE -> FirmwareUpdateState.Idle
            // A ready phase without a stored release cannot be resumed, so the user must check
            // again.
            PHASE_READY -> persisted.release?.let { FirmwareUpdateState.ReadyForHandoff(it) } ?: FirmwareUpdateState.Interrupted(persisted.version, "Нужно повторно проверить обновление")
            // Both post-activation phases wait for the device to come back, and fall back to a
            // generic version label.
            PHASE_INSTALLING, PHASE_REBOOTING -> FirmwareUpdateState.Reconnecting(persisted.version ?: "новая")
            // Every phase before activation that did not finish is shown as retryable, with the
            // stored error message if there is one.
            PHASE_DOWNLOADING, PHASE_HANDOFF, PHASE_UPLOADING, PHASE_INTERRUPTED -> FirmwareUpdateState.Interrupted(persisted.version, persisted.message ?: "Обновление можно повторить")
            else -> FirmwareUpdateState.Idle
        }
    }

    // The session is cleared before the complete phase is written, so a later restoredState
    // returns Idle.
    fun markComplete(version: String) {
        sessionStore.clear()
        persist(PersistedFirmwareUpdate(PHASE_COMPLETE, version))
    }

    fun restoredSession(): FirmwareOtaSession? = sessionStore.load()
    // Returns a pair only when the state holds a release and its image file still exists on disk.
    fun restoredReleaseAndImage(): Pair<FirmwareRelease, File>? {
        val persisted = runCatching { json.decodeFromString<PersistedFirmwareUpdate>(stateFile.readText()) }.getOrNull() ?: return null
        return persisted.release?.let { release -> persisted.imagePath?.let(::File)?.takeIf { it.isFile }?.let { release to it } }
    }

    // withTimeout cancels the suspended request after 60 seconds, and invokeOnCancellation then
    // unregisters the callback.
    private suspend fun requestNetwork(connectivity: ConnectivityManager, request: NetworkRequest): AcquiredNetwork = withTimeout(WIFI_CONNECT_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The isActive checks stop a second onAvailable, or onUnavailable after
                    // success, from resuming twice; the callback travels with the network so the
                    // caller can unregister it.
                    if (continuation.isActive) continuation.resume(AcquiredNetwork(network, this))
                }
                override fun onUnavailable() {
                    if (continuation.isActive) continuation.resumeWithException(IllegalStateException("Телефон не подключился к временной сети Sito"))
                }
            }
            continuation.invokeOnCancellation { runCatching { connectivity.unregisterNetworkCallback(callback) } }
            connectivity.requestNetwork(request, callback)
        }
    }

    // The exact signed payload bytes and their Base64 signature are forwarded, so the device can
    // check the release itself.
    private fun OkHttpClient.postManifest(release: FirmwareRelease, session: FirmwareOtaSession) {
        val request = Request.Builder().url("$DEVICE_BASE_URL/ota/manifest")
            .header(HEADER_TOKEN, session.token)
            .header(HEADER_SIGNATURE, Base64.getEncoder().encodeToString(release.signature))
            .post(release.signedPayload.toRequestBody())
            .build()
        newCall(request).execute().use { check(it.isSuccessful) { "Sito отклонил манифест (${it.code})" } }
    }

    private fun OkHttpClient.getConfirmedOffset(session: FirmwareOtaSession): Long {
        val request = Request.Builder().url("$DEVICE_BASE_URL/ota/status")
            .header(HEADER_TOKEN, session.token)
            .get().build()
        return newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Sito не сообщил состояние (${response.code})" }
            // For a body such as {"confirmed_offset": 65536} this yields 65536; a missing or
            // non-numeric field throws.
            Regex(""""confirmed_offset"\s*:\s*(\d+)""").find(response.body?.string().orEmpty())?.groupValues?.get(1)?.toLong()
                ?: throw IllegalStateException("Sito вернул повреждённое состояние обновления")
        }
    }

    // The body carries only the bytes after offset. From offset 1,000,000 with 500,000 more bytes
    // sent of 2,000,000, it reports 75 percent and writes state on each chunk.
    private fun OkHttpClient.uploadImage(release: FirmwareRelease, image: File, session: FirmwareOtaSession, offset: Long, onState: (FirmwareUpdateState) -> Unit) {
        val body = FileSliceRequestBody(image, offset, release.imageBytes - offset) { sent ->
            val absolute = offset + sent
            val percent = (absolute * 100 / release.imageBytes).toInt().coerceIn(0, 100)
            onState(FirmwareUpdateState.Uploading(release.version, percent))
            persist(PersistedFirmwareUpdate(PHASE_UPLOADING, release.version, release.code, image.absolutePath, release.imageSha256, offset, session.sessionId, session.ssid, session.deadlineEpochMs, release = release))
        }
        val request = Request.Builder().url("$DEVICE_BASE_URL/ota/image?offset=$offset")
            .header(HEADER_TOKEN, session.token)
            .header(HEADER_IMAGE_SHA, release.imageSha256)
            .put(body).build()
        newCall(request).execute().use { check(it.isSuccessful) { "Передача прошивки прервана (${it.code})" } }
        // After the PUT succeeds, the full image length is stored as the confirmed offset.
        persist(PersistedFirmwareUpdate(PHASE_UPLOADING, release.version, release.code, image.absolutePath, release.imageSha256, release.imageBytes, session.sessionId, session.ssid, session.deadlineEpochMs, release = release))
    }

    private fun OkHttpClient.activateImage(release: FirmwareRelease, session: FirmwareOtaSession) {
        val request = Request.Builder().url("$DEVICE_BASE_URL/ota/activate")
            .header(HEADER_TOKEN, session.token)
            .post(ByteArray(0).toRequestBody()).build()
        newCall(request).execute().use { check(it.isSuccessful) { "Sito не установил прошивку (${it.code})" } }
        // The installing phase is written right after the device accepts activation; the caller
        // then overwrites it with rebooting.
        persist(PersistedFirmwareUpdate(PHASE_INSTALLING, release.version, release.code, release = release))
    }

    private fun File.verifyFirmwareFile(release: FirmwareRelease): Boolean {
        // The length check comes first, so a file of the wrong size is never hashed.
        if (length() != release.imageBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().buffered().use { input ->
            val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex() == release.imageSha256
    }

    // Writes to a temporary file first and renames it over the state file.
    private fun persist(value: PersistedFirmwareUpdate) {
        stateFile.parentFile?.mkdirs()
        val temporary = File(stateFile.parentFile, "${stateFile.name}.part")
        temporary.writeText(json.encodeToString(value))
        // If the rename fails, the old state file is deleted and the rename is retried once; a
        // second failure throws IllegalStateException.
        if (!temporary.renameTo(stateFile)) {
            stateFile.delete()
            check(temporary.renameTo(stateFile)) { "Не удалось сохранить состояние OTA" }
        }
    }

    private fun ByteArray.toRequestBody(): RequestBody = toRequestBody("application/octet-stream".toMediaType())

    // Formatting each signed byte with %02x gives two lowercase digits, so -1 becomes "ff".
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
    private data class AcquiredNetwork(val network: Network, val callback: ConnectivityManager.NetworkCallback)

    // Streams `bytes` bytes of `file` starting at `offset`, reporting bytes sent so far.
    private class FileSliceRequestBody(
        private val file: File,
        private val offset: Long,
        private val bytes: Long,
        private val progress: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        /**
         * A fixed length lets OkHttp send a Content-Length header instead of a chunked body.
         */
        override fun contentLength() = bytes
        override fun writeTo(sink: BufferedSink) {
            // Each writeTo call opens the file again and seeks to offset, so a repeated write
            // sends the same slice from its start.
            RandomAccessFile(file, "r").use { source ->
                source.seek(offset)
                var remaining = bytes
                var sent = 0L
                val buffer = ByteArray(UPLOAD_BUFFER_BYTES)
                while (remaining > 0) {
                    val read = source.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // If the file ends before the slice does, the upload stops instead of sending
                    // a short body.
                    if (read < 0) throw IllegalStateException("Прошивка на телефоне оборвалась")
                    sink.write(buffer, 0, read)
                    remaining -= read
                    sent += read
                    progress(sent)
                }
            }
        }
    }

    private companion object {
        private const val EXPECTED_DEVICE_MODEL = "xiao-esp32s3-sense"
        /**
         * The getter reads the system property on every access, so an override takes effect
         * without rebuilding the manager.
         */
        private val DEVICE_BASE_URL get() = System.getProperty("sito.pendantBaseUrl") ?: "http://192.168.4.1"
        private const val HEADER_TOKEN = "X-Sito-Token"
        private const val HEADER_SIGNATURE = "X-Sito-Signature"
        private const val HEADER_IMAGE_SHA = "X-Sito-Image-Sha256"
        private const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
        private const val UPLOAD_BUFFER_BYTES = 16 * 1024
        private const val WIFI_CONNECT_TIMEOUT_MS = 60_000L
        /**
         * The phase strings are what the state file stores; restoredState maps any value it does
         * not know to Idle.
         */
        private const val PHASE_DOWNLOADING = "downloading"
        private const val PHASE_READY = "ready"
        private const val PHASE_HANDOFF = "handoff"
        private const val PHASE_UPLOADING = "uploading"
        private const val PHASE_INSTALLING = "installing"
        private const val PHASE_REBOOTING = "rebooting"
        private const val PHASE_COMPLETE = "complete"
        private const val PHASE_INTERRUPTED = "interrupted"
    }
}
