package com.example.calorielens.data

import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.SitoGoalProfile

/**
 * A profile saved before sync tracking existed is queued once for upload; bumping the local
 * revision marks it as a new local change.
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
 * A pending profile is uploaded only if sync has run before, the user edited it, or the server
 * holds none (revision 0).
 */
internal fun shouldUploadGoalProfile(local: SitoStore, remoteRevision: Long): Boolean =
    local.goalProfilePendingSync &&
        (local.goalProfileSyncInitialized ||
            local.goalProfileEditedAtMillis > 0 ||
            remoteRevision == 0L)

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
    store.copy(
        goalProfileRevision = revision,
        goalProfilePendingSync = true,
        goalProfileSyncInitialized = true
    )
}

internal fun nextDiaryRevision(
    existing: MealRecord?,
    serverNeverSawCreate: Boolean
): Int = if (existing == null || serverNeverSawCreate) {
    1
} else {
    existing.revision + 1
}

internal fun repairUnsyncedCreates(store: SitoStore): SitoStore {
    val pendingOperations =
        store.diaryOperations + store.diaryDeadLetters.flatMap { it.operations }
    // With several creates for one meal, associateBy keeps the last.
    val createsByMeal = pendingOperations
        .filter { it.operation == "create" }
        .associateBy { it.mealId }
    if (createsByMeal.isEmpty()) return store

    val recordsById = store.records.associateBy { it.id }
    val repairedMealIds = createsByMeal.keys.intersect(recordsById.keys)
    if (repairedMealIds.isEmpty()) return store

    // Meals whose create never synced restart at revision 1. All their queued and dead-letter
    // operations collapse into one create carrying the current record.
    val repairedRecords = store.records.map { record ->
        if (record.id in repairedMealIds) {
            record.copy(revision = 1)
        } else {
            record
        }
    }
    val repairedRecordById = repairedRecords.associateBy { it.id }
    val repairedCreates = repairedMealIds.map { mealId ->
        createsByMeal.getValue(mealId).copy(
            revision = 1,
            operation = "create",
            record = sanitizeForReplica(repairedRecordById.getValue(mealId))
        )
    }
    val cleanedOperations = store.diaryOperations
        .filter { it.mealId !in repairedMealIds }
        .plus(repairedCreates)
    val cleanedDeadLetters = store.diaryDeadLetters
        .filter { it.mealId !in repairedMealIds }

    return store.copy(
        records = repairedRecords,
        diaryOperations = cleanedOperations,
        diaryDeadLetters = cleanedDeadLetters
    )
}

internal fun sanitizeForReplica(record: MealRecord): MealRecord =
    record.copy(media = record.media.copy(imageBytes = null, imageDataUrl = null))

/**
 * A delete tombstone is emitted only when neither the pending operations nor
 * the dead letters hold a create.
 */
internal fun shouldEmitDeleteTombstone(
    pending: List<LocalDiaryOperation>,
    deadLetters: List<DiaryDeadLetter>
): Boolean =
    (pending + deadLetters.flatMap { it.operations }).none { it.operation == "create" }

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

internal fun applyDiaryRestore(store: SitoStore, remote: List<MealRecord>): SitoStore =
    store.copy(
        records = mergeRestoredMealRecords(store.records, remote),
        diaryRestoreCompleted = true,
        diaryJournalInitialized = true
    )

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
