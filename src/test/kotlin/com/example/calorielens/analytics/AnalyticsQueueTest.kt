/*
 * Drives AnalyticsRepository against a TestBackend whose answer depends on the mutable status.
 * This shows how the queue is capped and which failed uploads it keeps for the next flush.
 */
package com.example.calorielens.analytics

import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.network.TestBackend
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsQueueTest {
    /**
     * Volatile, and paired with a synchronized list, because the backend lambda may run on a
     * thread other than the test's. Starting at 503 makes every upload fail until a test switches
     * the status to 200.
     */
    @Volatile private var status = 503
    private val acceptedNames: MutableList<String> = Collections.synchronizedList(mutableListOf())

    // Accepts every event of a batch while status is 200, otherwise answers with that status.
    private val backend = TestBackend { _, body ->
        val events = Json.parseToJsonElement(body).jsonObject.getValue("events").jsonArray.map { it.jsonObject }
        if (status != 200) return@TestBackend status to """{"error":"rejected"}"""
        acceptedNames += events.map { it.getValue("event_name").jsonPrimitive.content }
        200 to buildJsonObject { put("accepted_event_ids", JsonArray(events.map { it.getValue("event_id") })) }.toString()
    }
    private val analytics = AnalyticsRepository(ApplicationProvider.getApplicationContext(), backend.api)
        .apply { bind("u1", "token") }

    @Test
    fun queueKeepsOnlyTheNewest500Events() = runBlocking {
        // 501 events are tracked while the status is still 503, and after the flush at 200 only e1
        // to e500 arrive.
        repeat(501) { analytics.track("e$it") }
        status = 200
        analytics.flush()
        assertEquals(500, acceptedNames.size)
        assertFalse("the oldest event is dropped", "e0" in acceptedNames)
    }

    @Test
    fun retryableFailureKeepsTheBatchAndFatalOneDropsIt() = runBlocking {
        analytics.track("kept")
        // A 503 is treated as retryable: the flush fails, but kept stays queued and goes out at
        // the next flush.
        analytics.flush()
        status = 200
        analytics.flush()
        // A 422 is treated as fatal: dropped leaves the queue, so the flush at 200 that follows
        // sends nothing new.
        status = 422
        analytics.track("dropped")
        analytics.flush()
        status = 200
        analytics.flush()
        assertEquals(listOf("kept"), acceptedNames)
    }
}
