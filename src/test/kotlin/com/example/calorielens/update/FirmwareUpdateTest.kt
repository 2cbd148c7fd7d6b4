/*
 * Checks the signed firmware manifest and the update handoff. The test signs a manifest payload
 * with a private EC key read from a PEM file. parseAndVerifyFirmwareManifest checks it against the
 * public key the app ships, and must reject any change to the signature, field set, order, format
 * or image URL scheme. FirmwareUpdateManager must keep a release, its image and its session across
 * new instances until the update is marked complete.
 */
package com.example.calorielens.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.sito.mobile.R
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The PEM armour lines are cut out, and the MIME decoder skips the line breaks, which leaves
     * the PKCS#8 bytes of the EC private key.
     */
    private val signingKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(
        Base64.getMimeDecoder().decode(File("stubs/firmware-signing-key.pem").readText().replace(Regex("-----[A-Z ]+-----"), ""))))
    // The key the app ships, read as FirmwareUpdateManager reads it.
    private val publicKey = context.resources.openRawResource(R.raw.sito_firmware_public_key)
        .bufferedReader().use { parseEcPublicKey(it.readText()) }

    /**
     * A linked map keeps the lines in this order, which the parser checks. The image hash is 64
     * lowercase hex characters.
     */
    private val fields = linkedMapOf("device_model" to "xiao-esp32s3-sense", "hardware_revision_min" to "1",
        "hardware_revision_max" to "2", "channel" to "stable", "firmware_version" to "1.4.0", "firmware_code" to "14",
        "ota_protocol" to "2", "required_bootstrap_code" to "10", "result_ble_protocol" to "3", "image_bytes" to "1000",
        "image_sha256" to "ab".repeat(32), "source_commit" to "c0ffee", "build_profile" to "release",
        "partition_scheme" to "ota", "published_at" to "2026-08-01T00:00:00Z")

    /**
     * The payload is a header line, then one key=value line per field, and every line ends in a
     * newline, the last one included.
     */
    private fun payload(values: Map<String, String> = fields) =
        (listOf(FIRMWARE_MANIFEST_HEADER) + values.map { "${it.key}=${it.value}" }).joinToString("\n", postfix = "\n")

    private fun envelope(payload: String, imageUrl: String = "https://updates.example/fw/14.bin", key: PrivateKey = signingKey): String {
        val bytes = payload.toByteArray()
        // SHA256withECDSA signs the exact payload bytes. The envelope carries both Base64-encoded,
        // next to the image URL, which is not part of the signed bytes.
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(bytes); sign() }
        val b64 = Base64.getEncoder()
        return """{"contract_version":1,"signed_payload":"${b64.encodeToString(bytes)}",""" +
            """"signature":"${b64.encodeToString(signature)}","image_url":"$imageUrl"}"""
    }

    /**
     * The expected channel is stable, so a manifest for any other channel fails.
     */
    private fun parse(raw: String) = parseAndVerifyFirmwareManifest(raw, "stable", publicKey)

    private fun assertRejected(raw: String) {
        assertThrows(IllegalArgumentException::class.java) { parse(raw) }
    }

    @Test
    fun manifestSignedWithTheFirmwareKeyGivesTheRelease() {
        val release = parse(envelope(payload()))
        assertEquals(14, release.code)
        assertEquals("1.4.0", release.version)
        assertEquals(1..2, release.hardwareRevisionMin..release.hardwareRevisionMax)
        assertEquals(1000L, release.imageBytes)
        assertEquals("https://updates.example/fw/14.bin", release.imageUrl)
        assertEquals(payload(), String(release.signedPayload))
    }

    @Test
    fun signatureMustBeTheFirmwareKeysOverTheExactPayload() {
        // A freshly generated 256-bit EC key signs instead of the firmware key.
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        assertRejected(envelope(payload(), key = otherKey))
        val signed = envelope(payload())
        // The original signature is kept while the payload is swapped for one with firmware_code
        // 99.
        val tampered = Base64.getEncoder().encodeToString(payload(fields + ("firmware_code" to "99")).toByteArray())
        assertRejected(signed.replace(Regex(""""signed_payload":"[^"]+""""), """"signed_payload":"$tampered""""))
    }

    @Test
    fun signedFieldsMustBeExactlyTheListedOnesInOrder() {
        // Each case changes one thing: a field missing, added, moved or repeated, no final
        // newline, a different header, the wrong channel, an uppercase hash, a size of 0 or
        // 3200001 bytes, or a code that is not a number.
        assertRejected(envelope(payload(fields - "source_commit")))
        assertRejected(envelope(payload(fields + ("notes" to "x"))))
        assertRejected(envelope(payload(linkedMapOf("channel" to "stable") + (fields - "channel"))))
        assertRejected(envelope(payload().replace("channel=stable\n", "channel=stable\nchannel=stable\n")))
        assertRejected(envelope(payload().removeSuffix("\n")))
        assertRejected(envelope(payload().replace(FIRMWARE_MANIFEST_HEADER, "SITO-FW-MANIFEST-V2")))
        assertRejected(envelope(payload(fields + ("channel" to "beta"))))
        assertRejected(envelope(payload(fields + ("image_sha256" to "AB".repeat(32)))))
        assertRejected(envelope(payload(fields + ("image_bytes" to "0"))))
        assertRejected(envelope(payload(fields + ("image_bytes" to "3200001"))))
        assertRejected(envelope(payload(fields + ("firmware_code" to "x"))))
    }

    @Test
    fun imageMustBeFetchedOverHttps() {
        // The signed payload is unchanged, so the plain http image URL alone causes the rejection.
        assertRejected(envelope(payload(), imageUrl = "http://updates.example/fw/14.bin"))
    }

    @Test
    fun handoffSurvivesARestartUntilTheUpdateCompletes() {
        val release = parse(envelope(payload()))
        // The image has the 1000 bytes that the manifest declares.
        val image = File(context.cacheDir, "Sito-14.bin").apply { writeBytes(ByteArray(1000)) }
        val session = FirmwareOtaSession("s-1", "Sito-OTA", "secret", "token", 0L, Long.MAX_VALUE)
        FirmwareUpdateManager(context).persistHandoff(release, image, session)

        // A second instance must find what the first one stored, as it would after a process
        // restart.
        val restarted = FirmwareUpdateManager(context)
        assertEquals(session, restarted.restoredSession())
        assertEquals(14 to image, restarted.restoredReleaseAndImage()?.let { it.first.code to it.second })
        assertEquals(FirmwareUpdateState.Interrupted("1.4.0", "Обновление можно повторить"), restarted.restoredState())

        // After markComplete, every fresh instance finds no session, no release and an idle state.
        restarted.markComplete("1.4.0")
        assertNull(FirmwareUpdateManager(context).restoredSession())
        assertNull(FirmwareUpdateManager(context).restoredReleaseAndImage())
        assertEquals(FirmwareUpdateState.Idle, FirmwareUpdateManager(context).restoredState())
    }

    @Test
    fun anUploadOrInstallCutShortIsNotForgotten() {
        // The state file under noBackupFilesDir is written by hand, so restoredState is checked on
        // its phase alone. An upload cut short can be retried, while an install cut short waits to
        // reconnect.
        val state = File(context.noBackupFilesDir, "firmware-update/state.json").apply { parentFile?.mkdirs() }
        state.writeText("""{"phase":"uploading","version":"1.4.0"}""")
        assertEquals(FirmwareUpdateState.Interrupted("1.4.0", "Обновление можно повторить"), FirmwareUpdateManager(context).restoredState())
        state.writeText("""{"phase":"installing","version":"1.4.0"}""")
        assertEquals(FirmwareUpdateState.Reconnecting("1.4.0"), FirmwareUpdateManager(context).restoredState())
    }
}
