/*
 * Keeps a per-user queue of analytics events in a file and uploads it in batches. track appends an
 * event to the bound user's queue, trims the queue to a cap, then starts a background flush. flush
 * sends batches with the bound token and deletes events only after the server acknowledges the
 * whole batch or rejects it with a fatal status. queueMutex guards every read-modify-write of a
 * queue file, and uploadMutex allows only one upload loop at a time. bind must be called before
 * any event is recorded or sent.
 */
package com.example.calorielens.analytics

import android.content.Context
import android.util.AtomicFile
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AnalyticsRepository(
    context: Context,
    private val api: AccountApi = AccountApi(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    private val root = File(context.noBackupFilesDir, "analytics")
    private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queueMutex = Mutex()
    private val uploadMutex = Mutex()

    // Volatile, so IO threads see values set by bind and unbind; a null user means events are not
    // recorded.
    @Volatile private var userId: String? = null
    @Volatile private var accessToken: String? = null

    fun bind(userId: String, accessToken: String) {
        this.userId = userId
        this.accessToken = accessToken
    }

    fun unbind() {
        userId = null
        accessToken = null
    }

    suspend fun track(
        name: String,
        flowId: String? = null,
        source: String? = null,
        result: String? = null,
        properties: Map<String, AnalyticsValue> = emptyMap(),
        eventTimeMillis: Long = System.currentTimeMillis(),
    ): Unit = withContext(Dispatchers.IO) {
        // With no bound user the event is dropped, and capturing owner keeps a later unbind from
        // redirecting this event.
        val owner = userId ?: return@withContext
        val event = AnalyticsEvent(
            eventId = UUID.randomUUID().toString(),
            flowId = flowId,
            eventName = name,
            eventTime = Instant.ofEpochMilli(eventTimeMillis).toString(),
            source = source,
            result = result,
            properties = properties.mapValues { (_, value) -> value.primitive },
        )
        queueMutex.withLock {
            val pending = load(owner) + event
            // Keeps the newest events: 500 pending plus one new event drops the oldest one.
            save(owner, pending.takeLast(MAX_PENDING_EVENTS))
        }
        // Runs in the background; a failed upload leaves the events queued for a later flush.
        uploadScope.launch { flush(owner) }
    }

    suspend fun flush(expectedUserId: String? = userId): Int = withContext(Dispatchers.IO) {
        val owner = expectedUserId ?: return@withContext 0
        uploadMutex.withLock {
            // Checked again after taking the lock, because the bound user may have changed while
            // waiting, and this keeps one user's events from being sent with another user's token.
            if (owner != userId) return@withLock 0
            val token = accessToken ?: return@withLock 0
            var submitted = 0
            while (true) {
                // Only the read holds queueMutex, so track is not blocked during the network call.
                val batch = queueMutex.withLock { load(owner).take(BATCH_SIZE) }
                if (batch.isEmpty()) return@withLock submitted
                val batchIds = batch.mapTo(mutableSetOf()) { it.eventId }
                val accepted = try {
                    api.submitAnalytics(token, batch)
                } catch (error: AccountApiException) {
                    // Other statuses, like any non-API error, end the loop and keep the batch for
                    // a retry.
                    if (error.status !in FATAL_CLIENT_STATUSES) return@withLock submitted
                    // Drop the batch the backend rejected with a fatal client status.
                    removeEvents(owner, batchIds)
                    continue
                } catch (_: Throwable) {
                    return@withLock submitted
                }
                val acceptedIds = accepted.toSet()
                // Partial acknowledgement keeps the whole batch: if 100 events are sent and 99 ids
                // return, nothing is removed and the count stays unchanged.
                if (!acceptedIds.containsAll(batchIds)) return@withLock submitted
                // Removes by id, so events that track appended during the upload survive.
                removeEvents(owner, acceptedIds)
                submitted += batch.size
            }
            @Suppress("UNREACHABLE_CODE")
            submitted
        }
    }

    private suspend fun removeEvents(owner: String, eventIds: Set<String>) {
        queueMutex.withLock {
            val remaining = load(owner).filterNot { it.eventId in eventIds }
            save(owner, remaining)
        }
    }

    // A missing or unreadable file counts as an empty queue, and the next save overwrites it.
    private fun load(owner: String): List<AnalyticsEvent> = runCatching {
        AtomicFile(queueFile(owner)).openRead().use { stream ->
            json.decodeFromString<AnalyticsQueue>(stream.readBytes().decodeToString())
        }.events
    }.getOrDefault(emptyList())

    private fun save(owner: String, events: List<AnalyticsEvent>) {
        val file = queueFile(owner)
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        // finishWrite commits the new content and failWrite discards it, so load sees either the
        // old queue or the new one.
        val output = atomic.startWrite()
        try {
            output.write(json.encodeToString(AnalyticsQueue(events)).encodeToByteArray())
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
    }

    // Characters outside the allowed set become underscores, and the name is cut to 80 characters,
    // so "a.b@c" maps to "a_b_c.json".
    private fun queueFile(owner: String) = File(
        root,
        owner.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(80) + ".json",
    )

    companion object {
        private const val BATCH_SIZE = 100
        private const val MAX_PENDING_EVENTS = 500
        // Client error statuses for which a rejected batch is dropped instead of kept for a later retry.
        private val FATAL_CLIENT_STATUSES = setOf(400, 413, 422)
    }
}
