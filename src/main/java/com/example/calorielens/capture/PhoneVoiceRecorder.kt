/*
 * Records microphone audio as AAC in MPEG-4 files in the same media directory as pendant media.
 * Only one recording is held at a time, and isRecording reports whether one is active. stop
 * returns the file only when it exists and is non-empty, and discard deletes whatever stop
 * returns.
 */
package com.example.calorielens.capture

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import java.util.UUID

class PhoneVoiceRecorder(context: Context) {
    private val mediaDirectory = File(context.filesDir, "sito/media").apply { mkdirs() }
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    val isRecording: Boolean
        get() = recorder != null

    @Throws(IOException::class)
    fun start(): File {
        // This check throws IllegalStateException if a recording is already running.
        check(recorder == null) { "Запись уже запущена" }

        val file = File(mediaDirectory, "voice-${UUID.randomUUID()}.m4a")
        @Suppress("DEPRECATION")
        val nextRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(64_000)
            setAudioSamplingRate(44_100)
            setOutputFile(file.absolutePath)
            try {
                prepare()
                start()
            } catch (error: Exception) {
                // A recorder that failed to start is released here, as stop() would have.
                release()
                throw error
            }
        }

        recorder = nextRecorder
        outputFile = file
        return file
    }

    fun stop(): File? {
        val activeRecorder = recorder ?: return null
        val file = outputFile
        // The state is cleared before stopping, so even a failed stop leaves the recorder idle and
        // allows start to be called again.
        recorder = null
        outputFile = null
        return try {
            activeRecorder.stop()
            file?.takeIf { it.exists() && it.length() > 0L }
        } catch (_: RuntimeException) {
            file?.delete()
            null
        } finally {
            activeRecorder.release()
        }
    }

    fun discard() {
        // When nothing is recording, stop returns null and nothing is deleted.
        stop()?.delete()
    }
}
