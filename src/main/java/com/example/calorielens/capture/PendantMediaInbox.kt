/*
 * Keeps a persistent JSON list of pendant captures awaiting processing, stored in the app's files
 * directory. Each public call switches to the IO dispatcher and holds one shared mutex across the
 * whole read-modify-write, so concurrent enqueue and acknowledge calls cannot overwrite each
 * other's changes. enqueue builds an entry from saved media and merges it in, pending reads the
 * list, and acknowledge removes an entry by key.
 */
package com.example.calorielens.capture

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PendantMediaInbox {
    private val mutex = Mutex()
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    suspend fun enqueue(
        context: Context,
        eventId: String,
        saved: SavedPendantMedia,
    ): PendingPendantMedia = withContext(Dispatchers.IO) {
        mutex.withLock {
            val pending = PendingPendantMedia(
                eventId = eventId,
                capturedAtMillis = saved.capturedAtMillis,
                path = saved.path,
                isPhoto = saved.isPhoto,
                audioQuality = saved.audioQuality,
            )
            // The merge drops any entry with the same key first, so enqueuing the same capture
            // twice leaves one entry, moved to the end.
            write(context, mergePendingPendantMedia(read(context), pending))
            pending
        }
    }

    suspend fun pending(context: Context): List<PendingPendantMedia> = withContext(Dispatchers.IO) {
        mutex.withLock { read(context) }
    }

    suspend fun acknowledge(context: Context, key: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = read(context)
            val remaining = current.filterNot { it.key == key }
            // The write is skipped when no entry matched, so acknowledging an unknown key leaves
            // the file untouched.
            if (remaining.size != current.size) write(context, remaining)
        }
    }

    private fun read(context: Context): List<PendingPendantMedia> {
        val file = inboxFile(context)
        // A missing file is treated as an empty inbox.
        if (!file.baseFile.isFile) return emptyList()
        return json.decodeFromString(file.readFully().decodeToString())
    }

    private fun write(context: Context, pending: List<PendingPendantMedia>) {
        val file = inboxFile(context)
        file.baseFile.parentFile?.mkdirs()
        val stream = file.startWrite()
        try {
            stream.write(json.encodeToString(pending).encodeToByteArray())
            // The bytes are synced to storage before finishWrite commits them; on any error
            // failWrite discards the partial write and the previous contents remain.
            stream.fd.sync()
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    private fun inboxFile(context: Context) =
        AtomicFile(File(context.filesDir, "sito/pendant-media-inbox.json"))
}

/**
 * Order is kept and the incoming entry goes last: merging b' into [a, b, c] with the same key as b
 * gives [a, c, b'].
 */
fun mergePendingPendantMedia(
    current: List<PendingPendantMedia>,
    incoming: PendingPendantMedia,
): List<PendingPendantMedia> = current.filterNot { it.key == incoming.key } + incoming
