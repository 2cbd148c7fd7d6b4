/*
 * Checks a firmware release manifest and turns it into a FirmwareRelease. The JSON envelope is
 * decoded first. The ECDSA signature is then checked over the raw signed payload bytes, before any
 * of that text is parsed. The payload is read as a header line followed by key=value lines. Those
 * lines must match FIRMWARE_MANIFEST_FIELDS exactly, in the same order. parseEcPublicKey builds
 * the PublicKey that verification needs from PEM text.
 */
package com.example.calorielens.update

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json

const val FIRMWARE_MANIFEST_HEADER = "SITO-FW-MANIFEST-V1"

// Последовательность и состав полей должны в точности совпадать с подписанным payload.
val FIRMWARE_MANIFEST_FIELDS = listOf("device_model", "hardware_revision_min",
        "hardware_revision_max", "channel", "firmware_version", "firmware_code", "ota_protocol",
        "required_bootstrap_code", "result_ble_protocol", "image_bytes", "image_sha256",
        "source_commit", "build_profile", "partition_scheme", "published_at")

/**
 * Upper bound for image_bytes; with the lower bound of 1, accepted sizes are 1 to 3,200,000 bytes.
 */
const val MAX_FIRMWARE_BYTES = 3_200_000L

fun parseAndVerifyFirmwareManifest(raw: String, expectedChannel: String,
        publicKey: PublicKey, json: Json = Json { ignoreUnknownKeys = false }): FirmwareRelease {
    // Because ignoreUnknownKeys is false by default, an envelope with unexpected keys throws here.
    val envelope = json.decodeFromString(FirmwareManifestEnvelope.serializer(), raw)
    require(envelope.contractVersion == 1) { "Неподдерживаемая версия манифеста прошивки" }
    val payload = Base64.getDecoder().decode(envelope.signedPayload)
    val signature = Base64.getDecoder().decode(envelope.signature)
    val verifier = Signature.getInstance("SHA256withECDSA").apply {
        initVerify(publicKey); update(payload)
    }
    require(verifier.verify(signature)) { "Подпись прошивки недействительна" }
    val manifest = payload.toString(Charsets.UTF_8)
    // A canonical payload ends in exactly one newline, so "HEADER\nk=v\n" drops to "HEADER\nk=v"
    // and splits into two lines; a blank line would then fail the separator check.
    require(manifest.endsWith('\n')) { "Подписанный манифест не канонический" }
    val lines = manifest.dropLast(1).split('\n')
    require(lines.firstOrNull() == FIRMWARE_MANIFEST_HEADER) { "Неизвестный формат прошивки" }
    val values = LinkedHashMap<String, String>()
    for (line in lines.drop(1)) {
        val separator = line.indexOf('=')
        // This rejects lines with no '=' and lines with an empty key; only the first '=' splits,
        // so values may themselves contain '='.
        require(separator > 0) { "Повреждён подписанный манифест" }
        val key = line.substring(0, separator)
        require(key !in values) { "Повтор поля в подписанном манифесте" }
        values[key] = line.substring(separator + 1)
    }
    // LinkedHashMap keeps insertion order, so this one comparison rejects missing, extra and
    // reordered fields together.
    require(values.keys.toList() == FIRMWARE_MANIFEST_FIELDS) {
        "Поля подписанного манифеста отсутствуют или переставлены"
    }
    require(values.getValue("channel") == expectedChannel) {
        "Канал прошивки не совпадает со сборкой приложения"
    }
    require(values.getValue("image_sha256").matches(Regex("^[0-9a-f]{64}$"))) {
        "Некорректный SHA-256 прошивки"
    }
    // A non-numeric size throws NumberFormatException here; the integer fields below fail the same
    // way through toInt.
    val size = values.getValue("image_bytes").toLong()
    require(size in 1..MAX_FIRMWARE_BYTES) { "Некорректный размер прошивки" }
    // imageUrl comes from the envelope, so only its scheme is checked here; the downloaded bytes
    // are tied to the signed image_bytes and image_sha256.
    require(envelope.imageUrl.startsWith("https://")) { "Прошивка должна загружаться по HTTPS" }
    return FirmwareRelease(values.getValue("device_model"),
            values.getValue("hardware_revision_min").toInt(),
            values.getValue("hardware_revision_max").toInt(), values.getValue("channel"),
            values.getValue("firmware_version"), values.getValue("firmware_code").toInt(),
            values.getValue("ota_protocol").toInt(),
            values.getValue("required_bootstrap_code").toInt(),
            values.getValue("result_ble_protocol").toInt(), size, values.getValue("image_sha256"),
            values.getValue("source_commit"), values.getValue("build_profile"),
            values.getValue("partition_scheme"), values.getValue("published_at"),
            envelope.imageUrl, envelope.releaseNotes, payload, signature)
}

/**
 * Strips the PEM armour lines and all whitespace, then decodes the Base64 DER as an X.509
 * SubjectPublicKeyInfo EC key.
 */
fun parseEcPublicKey(pem: String): PublicKey {
    val der = Base64.getDecoder().decode(pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s"), ""))
    return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
}
