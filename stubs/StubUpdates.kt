/*
 * Update-server and pendant stand-ins for Sito's tests and local runs (not part of the app).
 * Update server (https://127.0.0.1:18443/calorie-lens, TLS with stubs/update-server.p12, trusted
 * through stubs/update-truststore.p12): the firmware manifest signed with
 * stubs/firmware-signing-key.pem over a generated firmware image, that image, and the app release
 * manifest with a generated APK. Pendant (http://127.0.0.1:18081): a plain stand-in for the
 * pendant's Wi-Fi OTA endpoints; it checks the X-Sito-Token (StubUpdates.otaToken, or the system
 * property sito.stub.pendantToken), the manifest signature against the app's public key, the
 * offsets and the image hash, and "installs" the firmware code on activation.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Answers update requests by path with one fixed signed firmware manifest, its image, a release
 * manifest and an APK, and acts out the pendant's OTA flow through mutable state held in this
 * single object. The pendant calls must come in order: a signed manifest sets manifest, PUT image
 * appends to received only at the already confirmed offset, and activate checks the full size and
 * hash before setting installedCode and clearing both. status() derives idle, receiving, received
 * or rebooting from those three fields, so each pendant reply reflects them.
 */
object StubUpdates {
    private const val DEVICE_MODEL = "xiao-esp32s3-sense"
    private const val FIRMWARE_CODE = 4
    private const val IMAGE_NAME = "Sito-$FIRMWARE_CODE.bin"

    private val firmwareImage = Random(FIRMWARE_CODE).nextBytes(200_000)
    private val apk = Random(46).nextBytes(96_000)
    private val signedPayload = (listOf("SITO-FW-MANIFEST-V1",
        "device_model=$DEVICE_MODEL", "hardware_revision_min=1", "hardware_revision_max=1", "channel=stable",
        "firmware_version=0.4.0", "firmware_code=$FIRMWARE_CODE", "ota_protocol=1", "required_bootstrap_code=3",
        "result_ble_protocol=3", "image_bytes=${firmwareImage.size}", "image_sha256=${sha256(firmwareImage)}",
        "source_commit=stand-in", "build_profile=release", "partition_scheme=ota", "published_at=${Instant.now()}",
    ).joinToString("\n") + "\n").toByteArray()
    private val signature by lazy {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pem("stubs/firmware-signing-key.pem")))
        Signature.getInstance("SHA256withECDSA").run { initSign(key); update(signedPayload); sign() }
    }
    private val publicKey by lazy {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pem("src/main/res/raw/sito_firmware_public_key.pem")))
    }

    /** The token the pendant hands out in OTA_READY; the same in every class loader of this JVM. */
    val otaToken: String = synchronized(System.getProperties()) {
        System.getProperty("sito.stub.pendantToken") ?: ByteArray(16).also(SecureRandom()::nextBytes)
            .joinToString("") { "%02x".format(it) }.also { System.setProperty("sito.stub.pendantToken", it) }
    }
    private var manifest: Map<String, String>? = null
    private var received = ByteArrayOutputStream()
    private var installedCode: Int? = null

    fun handleUpdates(call: StubCall) {
        if (call.method != "GET") fail(405, "method_not_allowed")
        when (call.path.joinToString("/")) {
            "firmware/stable/manifest.json" -> call.sendJson(200, buildJsonObject {
                put("contract_version", 1)
                put("signed_payload", Base64.getEncoder().encodeToString(signedPayload))
                put("signature", Base64.getEncoder().encodeToString(signature))
                put("image_url", "https://${call.host}/calorie-lens/firmware/stable/$IMAGE_NAME")
                put("release_notes", "Стабильная прошивка 0.4.0")
            })
            "firmware/stable/$IMAGE_NAME" -> call.send(200, firmwareImage, "application/octet-stream")
            "Sito.release.json" -> call.sendJson(200, buildJsonObject {
                put("applicationId", "app.sito.mobile")
                put("versionName", "0.8.8")
                put("versionCode", 46)
                put("bytes", apk.size)
                put("sha256", sha256(apk))
            })
            "Sito.apk" -> call.send(200, apk, "application/vnd.android.package-archive")
            else -> fail(404, "not_found")
        }
    }

    fun handlePendant(call: StubCall) {
        if (call.header("X-Sito-Token") != otaToken) fail(401, "invalid_token")
        when {
            call.route("POST", "manifest") -> {
                val signature = runCatching { Base64.getDecoder().decode(call.header("X-Sito-Signature")) }
                    .getOrElse { fail(400, "missing_signature") }
                val valid = Signature.getInstance("SHA256withECDSA").run {
                    initVerify(publicKey)
                    update(call.body)
                    runCatching { verify(signature) }.getOrDefault(false)
                }
                if (!valid) fail(403, "invalid_signature")
                val fields = call.body.decodeToString().lines().filter { '=' in it }
                    .associate { it.substringBefore('=') to it.substringAfter('=') }
                if (fields["device_model"] != DEVICE_MODEL) fail(409, "wrong_device_model")
                // The same image resumes where it stopped; another one starts over.
                if (fields["image_sha256"] != manifest?.get("image_sha256")) received = ByteArrayOutputStream()
                manifest = fields
                call.sendJson(200, status())
            }
            call.route("GET", "status") -> call.sendJson(200, status())
            call.route("PUT", "image") -> {
                val fields = manifest ?: fail(409, "manifest_required")
                if (call.header("X-Sito-Image-Sha256") != fields["image_sha256"]) fail(409, "image_mismatch")
                if (call.query["offset"]?.toLongOrNull() != received.size().toLong()) fail(409, "offset_mismatch")
                val buffer = ByteArray(16 * 1024)
                try {
                    while (true) {
                        val read = call.input.read(buffer)
                        if (read < 0) break
                        if (received.size() + read > fields.getValue("image_bytes").toLong()) fail(413, "image_too_large")
                        received.write(buffer, 0, read)
                    }
                } catch (broken: IOException) {
                    // A broken upload keeps what arrived, as flash would, so the next one resumes.
                    return
                }
                call.sendJson(200, status())
            }
            call.route("POST", "activate") -> {
                val fields = manifest ?: fail(409, "manifest_required")
                val image = received.toByteArray()
                if (image.size.toLong() != fields.getValue("image_bytes").toLong()) fail(409, "image_incomplete")
                received = ByteArrayOutputStream()
                if (sha256(image) != fields["image_sha256"]) fail(422, "image_corrupt")
                installedCode = fields.getValue("firmware_code").toInt()
                manifest = null
                call.sendJson(200, status())
            }
            else -> fail(404, "not_found")
        }
    }

    private fun status(): JsonObject = buildJsonObject {
        val imageBytes = manifest?.get("image_bytes")?.toLong()
        put("state", when {
            imageBytes == null -> if (installedCode != null) "rebooting" else "idle"
            received.size().toLong() == imageBytes -> "received"
            else -> "receiving"
        })
        put("confirmed_offset", received.size())
        put("image_bytes", imageBytes)
        put("firmware_code", installedCode)
    }

    private fun pem(path: String): ByteArray =
        Base64.getDecoder().decode(File(path).readLines().filterNot { it.startsWith("-----") }.joinToString("").trim())

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
