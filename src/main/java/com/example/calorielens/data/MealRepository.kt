/*
 * Persists the meal diary, personal food profiles and goal profile as one JSON store file, along
 * with the journals that sync the diary and goal profile with a server. Top-level functions are
 * pure store transforms: they compute revisions, repair create operations, merge restored records
 * and settle goal-profile sync results. MealRepository runs those transforms inside
 * read-modify-write cycles on the IO dispatcher, under one mutex, so concurrent callers' updates
 * are serialized. A store that cannot be decoded is copied to a quarantine folder, and whatever
 * meal records can be decoded are salvaged into a fresh store.
 */
package com.example.calorielens.data

import android.content.Context
import android.util.AtomicFile
import com.example.calorielens.model.FoodProfile
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.SitoGoalProfile
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Marks an existing goal profile that has never synced and is not yet pending as needing upload,
 * bumping its local revision. For example, revision 0 with pending false becomes revision 1 with
 * pending true. Once pending is true, later calls return the store unchanged.
 */
internal fun migrateGoalProfileSync(store: SitoStore): SitoStore =
    if (!store.goalProfileSyncInitialized &&
        !store.goalProfilePendingSync &&
        store.goalProfile != null
    ) {
        store.copy(
            goalProfilePendingSync = true,
            goalProfileLocalRevision = store.goalProfileLocalRevision + 1
        )
    } else {
        store
    }

/**
 * Requires a pending change, plus one of: a sync has happened before, the user edited locally, or
 * the server has no revision. So a migrated but never-edited profile (edited 0, not initialized)
 * does not overwrite a server copy at revision 5.
 */
internal fun shouldUploadGoalProfile(local: SitoStore, remoteRevision: Long): Boolean =
    local.goalProfilePendingSync &&
        (local.goalProfileSyncInitialized ||
            local.goalProfileEditedAtMillis > 0 ||
            remoteRevision == 0L)

/**
 * expectedLocalRevision is the local revision captured when the sync began; equality means no
 * local edit happened meanwhile, so the server profile is adopted and pending is cleared.
 */
internal fun applyGoalProfileSyncResult(
    store: SitoStore,
    revision: Long,
    syncedGoalProfile: SitoGoalProfile?,
    expectedLocalRevision: Long
): SitoStore = if (store.goalProfileLocalRevision == expectedLocalRevision) {
    store.copy(
        goalProfileRevision = revision,
        goalProfile = syncedGoalProfile,
        goalProfilePendingSync = false,
        goalProfileSyncInitialized = true
    )
} else {
    // A local edit landed during the sync (for example expected 3, store now 4): the local profile
    // is kept and stays pending, and only the server revision is recorded.
    store.copy(
        goalProfileRevision = revision,
        goalProfilePendingSync = true,
        goalProfileSyncInitialized = true
    )
}

/**
 * New meals, and meals whose create never reached the server, restart at 1; otherwise the revision
 * advances by one, for example 4 to 5.
 */
internal fun nextDiaryRevision(
    existing: MealRecord?,
    serverNeverSawCreate: Boolean
): Int = if (existing == null || serverNeverSawCreate) {
    1
} else {
    existing.revision + 1
}

/**
 * For every meal that still has a create in the pending queue or a dead letter and still exists
 * locally, rebuilds one pending create from the current record at revision 1. Meals with a create
 * but no local record are left as they are.
 */
internal fun repairUnsyncedCreates(store: SitoStore): SitoStore {
    val pendingOperations =
        store.diaryOperations + store.diaryDeadLetters.flatMap { it.operations }
    // associateBy keeps the last create seen per meal, with pending operations before
    // dead-lettered ones.
    val createsByMeal = pendingOperations
        .filter { it.operation == "create" }
        .associateBy { it.mealId }
    if (createsByMeal.isEmpty()) return store

    val recordsById = store.records.associateBy { it.id }
    val repairedMealIds = createsByMeal.keys.intersect(recordsById.keys)
    if (repairedMealIds.isEmpty()) return store

    val repairedRecords = store.records.map { record ->
        if (record.id in repairedMealIds) {
            record.copy(revision = 1)
        } else {
            record
        }
    }
    val repairedRecordById = repairedRecords.associateBy { it.id }
    // copy keeps the old create's other fields, such as its operation id, while replacing the
    // payload with the current record.
    val repairedCreates = repairedMealIds.map { mealId ->
        createsByMeal.getValue(mealId).copy(
            mealRevision = 1,
            operation = "create",
            record = sanitizeForReplica(repairedRecordById.getValue(mealId))
        )
    }
    // Every other operation for a repaired meal, updates included, is dropped, because the rebuilt
    // create already carries the latest record.
    val cleanedOperations = store.diaryOperations
        .filter { it.mealId !in repairedMealIds }
        .plus(repairedCreates)
    // Dead letters for repaired meals are removed because their create is back in the pending
    // queue.
    val cleanedDeadLetters = store.diaryDeadLetters
        .filter { it.mealId !in repairedMealIds }

    return store.copy(
        records = repairedRecords,
        diaryOperations = cleanedOperations,
        diaryDeadLetters = cleanedDeadLetters
    )
}

/**
 * Clears the local photo and audio paths, so operation payloads carry no device-local file paths.
 */
internal fun sanitizeForReplica(record: MealRecord): MealRecord =
    record.copy(media = record.media.copy(photoPath = null, audioPath = null))

/**
 * A delete tombstone is emitted only when neither the pending operations nor
 * the dead letters hold a create.
 */
internal fun shouldEmitDeleteTombstone(
    pending: List<LocalDiaryOperation>,
    deadLetters: List<DiaryDeadLetter>
): Boolean =
    (pending + deadLetters.flatMap { it.operations }).none { it.operation == "create" }

/**
 * Combines both lists, and for each id keeps the copy with the highest revision, breaking ties by
 * updatedAtMillis. For example, a local revision 2 loses to a remote revision 3. The result is
 * ordered newest-captured first.
 */
internal fun mergeRestoredMealRecords(
    local: List<MealRecord>,
    remote: List<MealRecord>
): List<MealRecord> {
    return (local + remote)
        .groupBy { it.id }
        .values
        .map { duplicates ->
            duplicates.maxWithOrNull(
                compareBy<MealRecord> { it.revision }.thenBy { it.updatedAtMillis }
            )!!
        }
        .sortedByDescending { it.capturedAtMillis }
}

/**
 * Merges the server records into the local ones and marks both the restore and the journal as
 * done.
 */
internal fun applyDiaryRestore(store: SitoStore, remote: List<MealRecord>): SitoStore =
    store.copy(
        records = mergeRestoredMealRecords(store.records, remote),
        diaryRestoreCompleted = true,
        diaryJournalInitialized = true
    )

/**
 * Journal and ownership state come from the synced snapshot, but records are merged so that
 * records saved locally while the sync ran are kept. Profiles and goal fields stay as in current.
 */
internal fun mergeDiarySyncResult(current: SitoStore, synced: SitoStore): SitoStore =
    current.copy(
        ownerUserId = synced.ownerUserId,
        records = mergeRestoredMealRecords(current.records, synced.records),
        diaryOperations = synced.diaryOperations,
        diaryDeadLetters = synced.diaryDeadLetters,
        diaryWriter = synced.diaryWriter,
        diaryJournalInitialized = synced.diaryJournalInitialized,
        diaryRestoreCompleted = synced.diaryRestoreCompleted
    )

class MealRepository(private val context: Context) {
    // Serializes every read and write of the store file made through this instance.
    private val mutex = Mutex()
    // Lazy, so filesDir is first read when the store is used, not at construction.
    private val atomicStore by lazy { AtomicFile(storeFile()) }
    private val json = Json {
        // Lets a store with fields this model does not declare still decode, instead of being
        // treated as damaged.
        ignoreUnknownKeys = true
        // Writes every field, including default values, so the file holds the full state.
        encodeDefaults = true
        prettyPrint = true
    }

    // Startup path: repairs stranded creates, seeds the diary journal if it was never initialized,
    // and migrates the goal-profile sync flags.
    suspend fun load(): SitoStore = withContext(Dispatchers.IO) {
        mutex.withLock {
            val original = readStore()
            val repaired = repairUnsyncedCreates(original)
            // A store without an initialized journal has never queued its records, so each record
            // restarts at revision 1 with its own create operation.
            val migrated = if (repaired.diaryJournalInitialized) {
                repaired
            } else {
                val restartedRecords = repaired.records.map { it.copy(revision = 1) }
                repaired.copy(
                    records = restartedRecords,
                    diaryOperations = restartedRecords.map { createOperation(it) },
                    diaryJournalInitialized = true
                )
            }
            val withMigratedGoal = migrateGoalProfileSync(migrated)
            // The file is rewritten only when a step changed the store, so a plain load leaves it
            // untouched.
            if (withMigratedGoal != original) writeStore(withMigratedGoal)
            withMigratedGoal
        }
    }

    suspend fun upsertRecord(record: MealRecord): SitoStore =
        updateStore { upsertInStore(it, record) }

    // Same user: no change. No owner yet: the current data is adopted. A different user: the store
    // is replaced by an empty one awaiting restore, and media files are not deleted here.
    suspend fun bindUser(userId: String): SitoStore = updateStore { store ->
        when (store.ownerUserId) {
            null -> store.copy(ownerUserId = userId)
            userId -> store
            else -> SitoStore(ownerUserId = userId, diaryJournalInitialized = true, diaryRestoreCompleted = false)
        }
    }

    // An unknown id leaves the store unchanged. Otherwise the change goes through upsertInStore,
    // so it bumps the revision and queues an operation.
    suspend fun updateStatus(
        id: String,
        status: MealStatus,
        nowMillis: Long
    ): SitoStore = updateStore { store ->
        val existing = store.records.firstOrNull { it.id == id } ?: return@updateStore store
        upsertInStore(
            store,
            existing.copy(
                status = status,
                updatedAtMillis = nowMillis
            )
        )
    }

    // If the meal's create is still pending or dead-lettered, the server never had it, so its
    // operations and dead letters are simply dropped. Otherwise a delete is queued one revision
    // past the record, for example revision 3 becomes delete revision 4.
    suspend fun deleteRecord(id: String): SitoStore = updateStore { store ->
        val deleted = store.records.firstOrNull { it.id == id } ?: return@updateStore store
        val relatedOperations = store.diaryOperations.filter { it.mealId == id }
        val relatedDeadLetters = store.diaryDeadLetters.filter { it.mealId == id }
        val shouldTombstone = shouldEmitDeleteTombstone(relatedOperations, relatedDeadLetters)
        val remainingOperations = store.diaryOperations.filterNot { it.mealId == id }
        store.copy(
            records = store.records.filterNot { it.id == id },
            diaryOperations = if (shouldTombstone) {
                remainingOperations + LocalDiaryOperation(
                    mealId = id,
                    mealRevision = deleted.revision + 1,
                    operation = "delete"
                )
            } else {
                remainingOperations
            },
            diaryDeadLetters = store.diaryDeadLetters.filterNot { it.mealId == id },
            diaryJournalInitialized = true
        )
    }

    suspend fun saveDiaryWriter(writer: DiaryWriterState): SitoStore =
        updateStore { it.copy(diaryWriter = writer) }

    // Removes only the operations whose ids the server confirmed; anything queued after the sync
    // batch stays.
    suspend fun acknowledgeDiaryOperations(operationIds: Set<String>): SitoStore = updateStore { store ->
        store.copy(diaryOperations = store.diaryOperations.filterNot { it.operationId in operationIds })
    }

    // Moves every pending operation for the given meals into one dead letter per meal. Any earlier
    // dead letter for that meal is replaced, not extended.
    suspend fun quarantineDiaryEntities(mealIds: Set<String>, errorCode: String): SitoStore = updateStore { store ->
        val failed = store.diaryOperations.filter { it.mealId in mealIds }
        // No pending operations match, so existing dead letters for these meals are left as they
        // are.
        if (failed.isEmpty()) return@updateStore store
        val newLetters = failed.groupBy { it.mealId }.map { (mealId, operations) ->
            DiaryDeadLetter(mealId = mealId, operations = operations, errorCode = errorCode)
        }
        store.copy(
            diaryOperations = store.diaryOperations.filterNot { it.mealId in mealIds },
            diaryDeadLetters = store.diaryDeadLetters.filterNot { it.mealId in mealIds } + newLetters
        )
    }

    suspend fun restoreDiary(records: List<MealRecord>): SitoStore =
        updateStore { applyDiaryRestore(it, records) }

    // Deletes the media files referenced by records, then the whole media folder, and writes an
    // empty store that keeps the owner and needs a fresh restore.
    suspend fun clearUserData(): SitoStore = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = readStore()
            current.records.flatMap { listOfNotNull(it.media.photoPath, it.media.audioPath) }.forEach(::deletePrivateMediaFile)
            File(context.filesDir, "sito/media").deleteRecursively()
            val cleared = SitoStore(
                ownerUserId = current.ownerUserId,
                diaryJournalInitialized = true,
                diaryRestoreCompleted = false
            )
            writeStore(cleared)
            cleared
        }
    }

    // Only deletes files that live inside the app's private files directory.
    private fun deletePrivateMediaFile(rawPath: String) {
        // Canonical paths resolve '..' and symbolic links before the prefix check, and any error
        // is swallowed, so one bad path does not stop the other deletions.
        runCatching {
            val root = context.filesDir.canonicalFile
            val target = File(rawPath).canonicalFile
            // The appended separator keeps a sibling folder whose name merely begins with the same
            // text from matching.
            if (target.path.startsWith(root.path + File.separator)) target.delete()
        }
    }

    // Replaces any profile with the same id, and keeps the list sorted by name, ignoring case.
    suspend fun savePersonalProfile(profile: FoodProfile): SitoStore = updateStore { store ->
        store.copy(
            personalProfiles = (store.personalProfiles.filterNot { it.id == profile.id } + profile)
                .sortedBy { it.name.lowercase() }
        )
    }

    suspend fun deletePersonalProfile(profileId: String): SitoStore = updateStore { store ->
        store.copy(personalProfiles = store.personalProfiles.filterNot { it.id == profileId })
    }

    // Bumping the local revision and setting an edit time makes shouldUploadGoalProfile true, and
    // lets an in-flight sync detect this edit.
    suspend fun saveGoalProfile(goalProfile: SitoGoalProfile): SitoStore = updateStore { store ->
        store.copy(
            goalProfile = goalProfile,
            goalProfileLocalRevision = store.goalProfileLocalRevision + 1L,
            goalProfilePendingSync = true,
            goalProfileEditedAtMillis = System.currentTimeMillis()
        )
    }

    // Both this method and markGoalProfileSynced settle a sync under the lock, so the revision
    // comparison cannot race a concurrent saveGoalProfile.
    suspend fun replaceGoalProfile(
        revision: Long,
        goalProfile: SitoGoalProfile?,
        expectedLocalRevision: Long
    ): SitoStore = updateStore { store ->
        applyGoalProfileSyncResult(store, revision, goalProfile, expectedLocalRevision)
    }

    suspend fun markGoalProfileSynced(
        revision: Long,
        goalProfile: SitoGoalProfile?,
        expectedLocalRevision: Long
    ): SitoStore = updateStore { store ->
        applyGoalProfileSyncResult(store, revision, goalProfile, expectedLocalRevision)
    }

    // Reads the whole store, applies transform and writes the result while holding the lock. The
    // file is written even when transform returns its input unchanged.
    private suspend fun updateStore(transform: (SitoStore) -> SitoStore): SitoStore =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val updated = transform(readStore())
                writeStore(updated)
                updated
            }
        }

    // A missing file yields an empty store. Any other failure quarantines the raw text and keeps
    // only the salvaged records, with all other fields at defaults.
    private fun readStore(): SitoStore {
        return try {
            val text = atomicStore.openRead().bufferedReader().use { it.readText() }
            json.decodeFromString<SitoStore>(text)
        } catch (_: FileNotFoundException) {
            SitoStore()
        } catch (_: Exception) {
            // If the re-read also fails, no contents are available, so nothing is quarantined and
            // no records are salvaged.
            val raw = runCatching { atomicStore.openRead().bufferedReader().use { it.readText() } }.getOrDefault("")
            quarantineDamagedStore(raw)
            SitoStore(records = salvageRecords(raw))
        }
    }

    // AtomicFile writes to a separate file and swaps it in on finishWrite. On failure, failWrite
    // discards the partial output so the previous store survives, and the error is rethrown.
    private fun writeStore(store: SitoStore) {
        // The sito folder may not exist yet on a first write.
        storeFile().parentFile?.mkdirs()
        val output = atomicStore.startWrite()
        try {
            output.write(json.encodeToString<SitoStore>(store).toByteArray())
            output.flush()
            atomicStore.finishWrite(output)
        } catch (error: Exception) {
            atomicStore.failWrite(output)
            throw error
        }
    }

    private fun storeFile(): File = File(context.filesDir, "sito/store-v1.json")

    private fun quarantineDamagedStore(contents: String) {
        // There is nothing to preserve when no contents could be read.
        if (contents.isEmpty()) return
        val directory = File(context.filesDir, "sito/quarantine")
        directory.mkdirs()
        // The timestamp plus a random UUID keeps repeated corruptions from overwriting each other.
        File(directory, "store-v1-corrupt-${System.currentTimeMillis()}-${UUID.randomUUID()}.json")
            .writeText(contents)
    }

    private fun salvageRecords(contents: String): List<MealRecord> {
        // Works when the text is still valid JSON: each records element is decoded on its own, and
        // undecodable ones are skipped. A missing records key yields an empty list rather than
        // null, so the text scan is not tried.
        val fromTree = runCatching {
            val element = json.parseToJsonElement(contents).jsonObject["records"]
            (element as? JsonArray)?.mapNotNull { item ->
                runCatching { json.decodeFromJsonElement(MealRecord.serializer(), item) }.getOrNull()
            } ?: emptyList()
        }.getOrNull()
        // The text scan runs only when the text does not parse as JSON. In both paths duplicate
        // ids keep their first occurrence.
        if (fromTree != null) return fromTree.distinctBy { it.id }
        return extractRecordObjects(contents).mapNotNull { item ->
            runCatching { json.decodeFromString(MealRecord.serializer(), item) }.getOrNull()
        }.distinctBy { it.id }
    }

    // Extracts each complete record object from a truncated or otherwise
    // structurally invalid store so records can be decoded independently.
    private fun extractRecordObjects(contents: String): List<String> {
        val key = contents.indexOf("\"records\"")
        // Scanning starts at the first '[' after the first "records" key.
        val arrayStart = if (key >= 0) contents.indexOf('[', key) else -1
        if (arrayStart < 0) return emptyList()
        val result = mutableListOf<String>()
        var objectStart = -1
        var depth = 0
        var inString = false
        var escaped = false
        for (index in (arrayStart + 1) until contents.length) {
            val character = contents[index]
            // Characters inside a string, including escaped quotes, are skipped so braces within
            // text values do not change the depth.
            if (inString) {
                when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
                continue
            }
            when (character) {
                '"' -> inString = true
                '{' -> {
                    // Only a top-level brace inside the array starts a candidate record.
                    if (depth == 0) objectStart = index
                    depth += 1
                }
                '}' -> if (depth > 0) {
                    depth -= 1
                    // Depth back to 0 closes one complete record. A truncated last object never
                    // closes, so from {"records":[{"id":"a"},{"id":"b only {"id":"a"} is returned.
                    if (depth == 0 && objectStart >= 0) {
                        result += contents.substring(objectStart, index + 1)
                        objectStart = -1
                    }
                }
                ']' -> if (depth == 0) break
            }
        }
        return result
    }

    // Seeds the journal for a record; the original creation time travels with the create.
    private fun createOperation(record: MealRecord): LocalDiaryOperation =
        LocalDiaryOperation(
            mealId = record.id,
            mealRevision = 1,
            operation = "create",
            record = sanitizeForReplica(record),
            clientCreatedAtMillis = record.createdAtMillis
        )

    // Saves a record and replaces any queued operation for that meal with one operation holding
    // the latest sanitized state.
    private fun upsertInStore(store: SitoStore, record: MealRecord): SitoStore {
        val existing = store.records.firstOrNull { it.id == record.id }
        val deadLetter = store.diaryDeadLetters.firstOrNull { it.mealId == record.id }
        // A create that is still pending or dead-lettered means the server has never stored this meal.
        val serverNeverSawCreate =
            store.diaryOperations.any { it.mealId == record.id && it.operation == "create" } ||
                deadLetter?.operations?.any { it.operation == "create" } == true
        // For example, an existing record at revision 2 with no pending create becomes revision 3
        // and is queued as an update. A record at revision 5 whose create is still pending
        // restarts at 1 and is queued again as a create.
        val versioned = record.copy(revision = nextDiaryRevision(existing, serverNeverSawCreate))
        // The meal's dead letter is cleared because the fresh operation supersedes it, and records
        // stay ordered newest-captured first.
        return store.copy(
            records = (store.records.filterNot { it.id == record.id } + versioned)
                .sortedByDescending { it.capturedAtMillis },
            diaryOperations = store.diaryOperations.filterNot { it.mealId == versioned.id } + LocalDiaryOperation(
                mealId = versioned.id,
                mealRevision = versioned.revision,
                operation = if (existing != null && !serverNeverSawCreate) "update" else "create",
                record = sanitizeForReplica(versioned)
            ),
            diaryDeadLetters = store.diaryDeadLetters.filterNot { it.mealId == versioned.id },
            diaryJournalInitialized = true
        )
    }
}
