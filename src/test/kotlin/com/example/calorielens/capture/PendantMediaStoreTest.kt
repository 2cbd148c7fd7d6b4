/*
 * Checks how PendantMediaStore writes a pendant payload under filesDir/sito/media. Audio PCM gets
 * a WAV header, while photo bytes are written unchanged. The SavedPendantMedia it returns carries
 * the path, the payload's time, the photo flag and the audio quality.
 */
package com.example.calorielens.capture

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.ble.PendantMediaPayload
import com.example.calorielens.ble.PendantMediaType
import com.example.calorielens.model.AudioCaptureQuality
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendantMediaStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val quality = AudioCaptureQuality(degraded = true, droppedBlocks = 1, droppedSamples = 2, queueHighWater = 3, maxSdWriteMs = 4)

    @Test
    fun audioPcmIsWrappedInA16kHzMonoWavHeader() = runBlocking {
        // 32,000 bytes of 16-bit mono at 16 kHz is one second of audio. The RIFF size is therefore
        // 36 + 32,000 = 32,036, and the byte rate is 16,000 × 2 = 32,000.
        val pcm = ByteArray(32000) { it.toByte() }
        val saved = PendantMediaStore.save(context, PendantMediaPayload(PendantMediaType.AUDIO, 3, "ev-1", 1234L, pcm, quality))
        val wav = File(saved.path).readBytes()
        // getInt and getShort read at absolute offsets, in little-endian order as WAV requires,
        // and the samples start after the 44-byte header.
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(32036, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(1, header.getShort(20).toInt()) // PCM
        assertEquals(1, header.getShort(22).toInt()) // mono
        assertEquals(16000, header.getInt(24))
        assertEquals(32000, header.getInt(28))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        assertEquals(32000, header.getInt(40))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))
        assertEquals(SavedPendantMedia(saved.path, 1234L, false, quality), saved)
        assertEquals("ev-1-audio.wav", File(saved.path).name)
    }

    @Test
    fun photosAreStoredAsSentUnderASafeName() = runBlocking {
        val jpeg = byteArrayOf(-1, -40, -1, -39)
        // The slashes in the event id ../ev/2 become underscores, so the file lands inside
        // sito/media rather than in a parent folder.
        val saved = PendantMediaStore.save(context, PendantMediaPayload(PendantMediaType.PHOTO, 4, "../ev/2", 99L, jpeg, quality))
        assertEquals(File(context.filesDir, "sito/media/.._ev_2-photo.jpg").absolutePath, saved.path)
        assertArrayEquals(jpeg, File(saved.path).readBytes())
        // A photo drops the audio quality even though the payload carried one.
        assertNull(saved.audioQuality)
    }
}
