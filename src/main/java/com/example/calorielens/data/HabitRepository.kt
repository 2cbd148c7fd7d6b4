package com.example.calorielens.data

import android.content.Context
import android.util.AtomicFile
import com.example.calorielens.network.HabitProfileResponse
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Reads and writes the cache and durable offline queue in one app-private v1 file. */
class HabitRepository(context: Context) {
    private val mutex = Mutex()
    private val atomicFile = AtomicFile(File(context.filesDir, "sito/habits-v1.json"))
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * Binds the file to one user. When a different user is bound, the stored
     * state is replaced by a fresh state owned by that user.
     */
    suspend fun bindUser(userId: String): LocalHabitState =
        update { current -> if (current.ownerUserId == userId) current else LocalHabitState(userId) }

    suspend fun cacheProfile(profile: HabitProfileResponse): LocalHabitState =
        update { current ->
            current.copy(profile = profile)
        }

    /** Drops queued operations that the new operation supersedes, then appends it. */
    suspend fun enqueue(operation: LocalHabitOperation): LocalHabitState = update { current ->
        val retained = current.operations.filterNot { existing ->
            when (operation.kind) {
                // Any queued entry with the same food identity and attribute is dropped, whatever
                // its kind.
                KIND_SUPPRESSION,
                KIND_OVERRIDE,
                ->
                    existing.foodIdentityId == operation.foodIdentityId &&
                        existing.attribute == operation.attribute

                // Only one learning operation stays queued: a new one replaces every earlier
                // learning entry.
                KIND_LEARNING -> existing.kind == KIND_LEARNING
                else -> existing.operationId == operation.operationId
            }
        }
        // Superseded entries are dropped before the new one is appended, so the queue keeps
        // enqueue order and the newest operation is always last.
        current.copy(operations = retained + operation)
    }

    /**
     * Queues the learning switch for the user and returns the cached profile with it applied
     * (null while no profile is cached).
     */
    suspend fun setLearning(userId: String, enabled: Boolean): HabitProfileResponse? {
        bindUser(userId)
        enqueue(LocalHabitOperation(kind = KIND_LEARNING, enabled = enabled))
        return update { current -> current.copy(profile = current.profile?.copy(learningEnabled = enabled)) }.profile
    }

    suspend fun hasPendingOperations(userId: String): Boolean =
        load().let { state -> state.ownerUserId == userId && state.operations.isNotEmpty() }

    /** Removes the queued operation with the given id. */
    suspend fun removeOperation(operationId: String): LocalHabitState = update { current ->
        current.copy(operations = current.operations.filterNot { it.operationId == operationId })
    }

    suspend fun load(): LocalHabitState = withContext(Dispatchers.IO) {
        mutex.withLock { read() }
    }

    private suspend fun update(transform: (LocalHabitState) -> LocalHabitState): LocalHabitState =
        withContext(Dispatchers.IO) {
            // Read, transform and write happen under one lock, so concurrent updates cannot
            // overwrite each other's changes.
            mutex.withLock {
                val updated = transform(read())
                write(updated)
                updated
            }
        }

    private fun read(): LocalHabitState = try {
        atomicFile.openRead().bufferedReader().use { reader ->
            json.decodeFromString(reader.readText())
        }
    } catch (_: FileNotFoundException) {
        // Only a missing file yields an empty state; a file that fails to decode throws.
        LocalHabitState()
    }

    private fun write(state: LocalHabitState) {
        // The file's subdirectory may not exist before the first write.
        atomicFile.baseFile.parentFile?.mkdirs()
        val stream = atomicFile.startWrite()
        try {
            stream.write(json.encodeToString(state).toByteArray())
            stream.flush()
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            // Discards the partial write and keeps the previous file, then rethrows so the caller
            // never gets an unsaved state.
            atomicFile.failWrite(stream)
            throw error
        }
    }

    companion object {
        const val KIND_SUPPRESSION = "suppression"
        const val KIND_OVERRIDE = "override"
        const val KIND_LEARNING = "learning"
    }
}
