/*
 * Covers BugReportRepository's offline queue. submit sends a report at once, and it queues the
 * report when the network call throws IOException. flush later sends the queued reports and
 * returns how many went out. A fatal HTTP status instead throws and keeps nothing.
 */
package com.example.calorielens.bugreport

import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.network.AccountApiException
import com.example.calorielens.network.TestBackend
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReportQueueTest {
    private val draft = BugReportDraft("Экран завис", "today", byteArrayOf(1, 2, 3), mapOf("firmware" to "0.3.0"))

    @Test
    fun offlineReportIsQueuedAndSentByTheNextFlush() = runBlocking {
        var online = false
        // online switches the backend between throwing an IOException, as a dropped connection
        // does, and answering with a 201 receipt.
        val backend = TestBackend { _, _ -> if (!online) throw IOException("offline"); 201 to """{"id":"r1","status":"received"}""" }
        val reports = BugReportRepository(ApplicationProvider.getApplicationContext(), backend.api)
        val receipt = reports.submit("u1", "token", draft)
        assertTrue(receipt.queuedOffline)
        online = true
        // The queued report goes out with the receipt's id as client_report_id, with the draft's
        // three screenshot bytes as Base64 and with a JPEG content type.
        assertEquals(1, reports.flush("u1", "token"))
        val (path, body) = backend.calls.last()
        val sent = Json.parseToJsonElement(body).jsonObject
        assertEquals("/v1/bug-reports", path)
        assertEquals(
            listOf(receipt.reportId, "image/jpeg", "AQID"),
            listOf("client_report_id", "screenshot_content_type", "screenshot_base64").map { sent.getValue(it).jsonPrimitive.content },
        )
        // A second flush finds the queue empty and sends nothing.
        assertEquals(0, reports.flush("u1", "token"))
    }

    @Test
    fun fatalRejectionThrowsAndDropsTheReport() = runBlocking {
        val backend = TestBackend { _, _ -> 413 to """{"error":"screenshot_too_large"}""" }
        val reports = BugReportRepository(ApplicationProvider.getApplicationContext(), backend.api)
        val error = assertThrows(AccountApiException::class.java) { runBlocking { reports.submit("u1", "token", draft) } }
        assertEquals(413, error.status)
        // The 413 dropped the report instead of queuing it, so the flush sends nothing and the
        // backend saw only the submit.
        assertEquals(0, reports.flush("u1", "token"))
        assertEquals(1, backend.calls.size)
    }
}
