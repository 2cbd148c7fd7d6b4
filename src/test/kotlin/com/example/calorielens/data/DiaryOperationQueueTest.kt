/*
 * Exercises MealRepository's queue of diary operations bound for the server, and the calls that
 * consume it. Each upsert or delete returns the new store, whose diaryOperations hold pending
 * create, update or delete entries. appendDiaryOperations sends them in one request, and
 * acknowledgeDiaryOperations removes the ids the server accepted. mergeDiarySyncResult and
 * restoreDiary decide, for each meal id, which copy survives.
 */
package com.example.calorielens.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.network.TestBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiaryOperationQueueTest {
    private val repository = MealRepository(ApplicationProvider.getApplicationContext())

    /**
     * The defaults give a confirmed phone-camera meal at revision 1; tests vary only the id,
     * revision, edit time and media.
     */
    private fun meal(id: String, revision: Int = 1, updatedAt: Long = 1_000, media: MealMedia = MealMedia()) = MealRecord(
        id = id, revision = revision, capturedAtMillis = 1_000, updatedAtMillis = updatedAt,
        source = MealSource.PHONE_CAMERA, status = MealStatus.CONFIRMED, media = media,
    )

    @Test
    fun editsStayOneCreateUntilAcceptedThenCountRevisions() = runBlocking {
        repository.upsertRecord(meal("a"))
        // An edit made before the server has accepted the create is folded into that create, still
        // at revision 1, rather than queued as an update.
        val edited = repository.upsertRecord(meal("a", updatedAt = 2_000, media = MealMedia(photoPath = "/files/a-photo.jpg")))
        val create = edited.diaryOperations.single()
        assertEquals("create" to 1, create.operation to create.mealRevision)
        // The replica sent to the server leaves out this phone's file paths; the local record keeps them.
        assertNull(create.record?.media?.photoPath)
        assertEquals("/files/a-photo.jpg", edited.records.single().media.photoPath)
        // Only after the create is acknowledged does the next edit become an update, and its
        // revision climbs to 2.
        repository.acknowledgeDiaryOperations(setOf(create.operationId))
        val update = repository.upsertRecord(meal("a", updatedAt = 3_000)).diaryOperations.single()
        assertEquals("update" to 2, update.operation to update.mealRevision)
    }

    @Test
    fun deleteLeavesATombstoneOnlyForMealsTheServerHas() = runBlocking {
        repository.upsertRecord(meal("unsent"))
        // A meal the server never received needs no tombstone, so deleting it just drops its
        // queued create.
        assertTrue(repository.deleteRecord("unsent").diaryOperations.isEmpty())
        repository.upsertRecord(meal("rejected"))
        // Deleting a quarantined meal leaves neither a delete operation nor a dead letter.
        repository.quarantineDiaryEntities(setOf("rejected"), "diary_operation_rejected")
        val afterRejected = repository.deleteRecord("rejected")
        assertTrue(afterRejected.diaryOperations.isEmpty() && afterRejected.diaryDeadLetters.isEmpty())
        val create = repository.upsertRecord(meal("sent")).diaryOperations.single()
        repository.acknowledgeDiaryOperations(setOf(create.operationId))
        val tombstone = repository.deleteRecord("sent").diaryOperations.single()
        // The tombstone raises the revision to 2 and carries no record.
        assertEquals(Triple("delete", 2, null), Triple(tombstone.operation, tombstone.mealRevision, tombstone.record))
    }

    @Test
    fun queueGoesOutAsOneAppendAndAcceptedOperationsLeaveIt() = runBlocking {
        repository.upsertRecord(meal("a"))
        val queue = repository.upsertRecord(meal("b")).diaryOperations
        // The backend accepts only the first operation, which makes the acceptance partial.
        val backend = TestBackend { _, _ -> 200 to """{"accepted_operation_ids":["${queue[0].operationId}"]}""" }
        val accepted = backend.api.appendDiaryOperations("token", DiaryWriterState("phone-1", "diary-1", 7), queue)
        val (path, body) = backend.calls.single()
        val sent = Json.parseToJsonElement(body).jsonObject
        assertEquals("/v1/diary/operations", path)
        // The writer state supplies the device id and the epoch, and the operations keep queue
        // order, a before b.
        assertEquals(listOf("phone-1", "7"), listOf("client_device_id", "writer_epoch").map { sent.getValue(it).jsonPrimitive.content })
        assertEquals(listOf("a", "b"), sent.getValue("operations").jsonArray.map { it.jsonObject.getValue("meal_id").jsonPrimitive.content })
        // Acknowledging only a's id leaves b's create in the queue.
        assertEquals(listOf(queue[1]), repository.acknowledgeDiaryOperations(accepted).diaryOperations)
    }

    @Test
    fun syncResultKeepsNewerLocalEditsAndTakesTheSyncedQueue() {
        val synced = SitoStore(ownerUserId = "u1", records = listOf(meal("a", revision = 2), meal("b")), diaryRestoreCompleted = true)
        val current = SitoStore(
            records = listOf(meal("a", revision = 3), meal("c")),
            diaryOperations = listOf(LocalDiaryOperation(mealId = "a", mealRevision = 3, operation = "update")),
        )
        // For each meal the higher revision wins: a at revision 3 from the current store beats
        // revision 2 from the sync, b exists only in the synced store and c only locally. The
        // owner, the operation queue and the restore flag come from the synced store, so the queue
        // ends empty.
        val merged = mergeDiarySyncResult(current, synced)
        assertEquals(mapOf("a" to 3, "b" to 1, "c" to 1), merged.records.associate { it.id to it.revision })
        assertEquals(Triple("u1", emptyList<LocalDiaryOperation>(), true), Triple(merged.ownerUserId, merged.diaryOperations, merged.diaryRestoreCompleted))
    }

    @Test
    fun restoreTakesSnapshotRevisionsAndKeepsTheNewerCopyOfEachMeal() = runBlocking {
        // encodeDefaults writes every field of the payload, including those left at their default
        // values.
        val json = Json { encodeDefaults = true }
        fun entry(record: MealRecord, revision: Int) =
            """{"meal_id":"${record.id}","meal_revision":$revision,"payload":${json.encodeToString(MealRecord.serializer(), record)}}"""
        val backend = TestBackend { _, _ -> 200 to """{"meals":[${entry(meal("a"), 4)},${entry(meal("b", updatedAt = 9_000), 1)}]}""" }
        repository.upsertRecord(meal("a", updatedAt = 5_000))
        repository.upsertRecord(meal("b", updatedAt = 2_000))
        repository.upsertRecord(meal("c"))
        val restored = repository.restoreDiary(backend.api.diarySnapshot("token"))
        // a takes the snapshot's revision 4 and its edit time of 1,000, even though the local copy
        // was edited at 5,000. b comes back with the snapshot's later 9,000. c, missing from the
        // snapshot, stays as it was.
        assertEquals(mapOf("a" to (4 to 1_000L), "b" to (1 to 9_000L), "c" to (1 to 1_000L)), restored.records.associate { it.id to (it.revision to it.updatedAtMillis) })
        assertTrue(restored.diaryRestoreCompleted)
    }

    @Test
    fun restoredMediaIsSavedOrNullWhenTheBackendHasNone() = runBlocking {
        // Only photo requests succeed; any other media path gets a 404 with an error body.
        val backend = TestBackend { path, _ -> if (path.endsWith("/photo")) 200 to "jpeg-bytes" else 404 to """{"error":"not_found"}""" }
        val directory = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "sito/media")
        val photo = backend.api.downloadCaptureMedia("token", "event-1", "photo", directory)
        assertEquals("jpeg-bytes", photo?.readText())
        // A 404 gives null instead of throwing.
        assertNull(backend.api.downloadCaptureMedia("token", "event-1", "audio", directory))
        assertEquals("/v1/diary/media/event-1/audio", backend.calls.last().first)
    }
}
