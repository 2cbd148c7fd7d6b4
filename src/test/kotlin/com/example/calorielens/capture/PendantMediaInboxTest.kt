/*
 * Checks PendantMediaInbox as a persistent list of saved pendant media waiting to be handled.
 * Entries are keyed by event id plus photo or audio, kept in arrival order, and acknowledge
 * removes one entry by its key.
 */
package com.example.calorielens.capture

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendantMediaInboxTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each path embeds the event and the time, so the test can tell which enqueue an entry came
     * from.
     */
    private suspend fun enqueue(eventId: String, isPhoto: Boolean, at: Long) =
        PendantMediaInbox.enqueue(context, eventId, SavedPendantMedia("/media/$eventId-$at", at, isPhoto, null))

    @Test
    fun entriesAreKeptByEventAndTypeUntilAcknowledged() = runBlocking {
        enqueue("a", isPhoto = true, at = 1)
        enqueue("a", isPhoto = false, at = 2)
        enqueue("b", isPhoto = true, at = 3)
        // The same event and type again replaces the old entry and goes last.
        enqueue("a", isPhoto = true, at = 4)
        assertEquals(listOf("a:audio", "b:photo", "a:photo"), PendantMediaInbox.pending(context).map { it.key })
        // The replacing entry carries the newer path, a-4, not a-1.
        assertEquals("/media/a-4", PendantMediaInbox.pending(context).last().path)

        PendantMediaInbox.acknowledge(context, "b:photo")
        // Acknowledging a key that is not queued changes nothing and does not throw.
        PendantMediaInbox.acknowledge(context, "missing:photo")
        assertEquals(listOf("a:audio", "a:photo"), PendantMediaInbox.pending(context).map { it.key })
    }
}
