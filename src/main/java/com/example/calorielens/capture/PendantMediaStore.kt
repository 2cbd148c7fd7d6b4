/*
 * Saves a pendant media payload under the app's files directory on the IO dispatcher and reports
 * where it went. Photos are written exactly as received with a jpg extension. Every other payload
 * type is treated as raw PCM and wrapped in a WAV header built from the fixed 16 kHz, 16-bit, mono
 * format. The file name comes only from the cleaned event id and the media kind, so saving the
 * same event and kind again overwrites the earlier file.
 */
package com.example.calorielens.capture

import android.content.Context
import com.example.calorielens.ble.PendantMediaPayload
import com.example.calorielens.ble.PendantMediaType
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PendantMediaStore {
    // Pendant audio arrives as 16 kHz, 16-bit, mono PCM. A WAV header around
    // the raw bytes is all that's needed for platform players to decode it.
    private const val AUDIO_SAMPLE_RATE_HZ = 16000
    private const val AUDIO_BYTES_PER_SAMPLE = 2
    private const val WAV_HEADER_BYTES = 44

    suspend fun save(context: Context, payload: PendantMediaPayload): SavedPendantMedia =
        withContext(Dispatchers.IO) {
            val directory = File(context.filesDir, "sito/media").apply { mkdirs() }
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, and the result is capped at 120 characters. For example, "a/b c"
            // becomes "a_b_c", which keeps the file inside the media directory.
            val safeEventId = payload.eventId.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(120)
            val isPhoto = payload.type == PendantMediaType.PHOTO
            val extension = if (isPhoto) "jpg" else "wav"
            val bytes = when {
                isPhoto -> payload.bytes
                else -> pcmToWav(payload.bytes)
            }
            val file = File(directory, "$safeEventId-${if (isPhoto) "photo" else "audio"}.$extension")
            file.writeBytes(bytes)
            // When the payload has no capture time, the time of saving is used instead. Audio
            // quality is dropped for photos.
            SavedPendantMedia(
                path = file.absolutePath,
                capturedAtMillis = payload.capturedAtEpochMs ?: System.currentTimeMillis(),
                isPhoto = isPhoto,
                audioQuality = payload.audioQuality.takeUnless { isPhoto }
            )
        }

    private fun pcmToWav(pcm: ByteArray): ByteArray {
        val wav = ByteBuffer.allocate(WAV_HEADER_BYTES + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray())
        // The RIFF size counts every byte after the first 8, which is 36 plus the PCM length. For
        // example, 32000 PCM bytes give 32036.
        wav.putInt(WAV_HEADER_BYTES - 8 + pcm.size)
        wav.put("WAVE".toByteArray())
        wav.put("fmt ".toByteArray())
        wav.putInt(16) // fmt chunk size
        wav.putShort(1) // PCM format
        wav.putShort(1) // mono
        wav.putInt(AUDIO_SAMPLE_RATE_HZ)
        // The byte rate is 16000 × 2 = 32000 bytes per second. The block align below is 2 bytes
        // per mono frame.
        wav.putInt(AUDIO_SAMPLE_RATE_HZ * AUDIO_BYTES_PER_SAMPLE)
        wav.putShort(AUDIO_BYTES_PER_SAMPLE.toShort())
        wav.putShort((AUDIO_BYTES_PER_SAMPLE * 8).toShort())
        wav.put("data".toByteArray())
        wav.putInt(pcm.size)
        wav.put(pcm)
        // The buffer was sized to exactly header plus PCM, so the backing array holds the whole
        // file.
        return wav.array()
    }
}
