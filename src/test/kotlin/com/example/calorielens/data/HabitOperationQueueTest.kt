/*
 * Covers HabitRepository's per-user queue of habit operations. enqueue and setLearning add
 * entries, and a newer entry for the same food and attribute, or for the learning switch, replaces
 * the queued one. Queue and cached profile belong to the user last passed to bindUser.
 */
package com.example.calorielens.data

import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.data.HabitRepository.Companion.KIND_LEARNING
import com.example.calorielens.data.HabitRepository.Companion.KIND_OVERRIDE
import com.example.calorielens.data.HabitRepository.Companion.KIND_SUPPRESSION
import com.example.calorielens.network.HabitProfileResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HabitOperationQueueTest {
    private val repository = HabitRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun newOperationReplacesQueuedOnesForTheSameFoodAttributeOrLearning() = runBlocking {
        repository.bindUser("u1")
        // The oats-milk suppression, a sugar override and a learning-off entry go in first.
        repository.enqueue(LocalHabitOperation(kind = KIND_SUPPRESSION, foodIdentityId = "oats", attribute = "milk", enabled = true))
        repository.enqueue(LocalHabitOperation(kind = KIND_OVERRIDE, foodIdentityId = "oats", attribute = "sugar", value = "none"))
        repository.enqueue(LocalHabitOperation(kind = KIND_LEARNING, enabled = false))
        repository.enqueue(LocalHabitOperation(kind = KIND_OVERRIDE, foodIdentityId = "oats", attribute = "milk", value = "soy"))
        repository.setLearning("u1", true)
        // The milk override replaced the milk suppression despite being a different kind, and it
        // moved behind sugar. setLearning true replaced the queued learning-off entry and went
        // last.
        assertEquals(
            listOf(listOf(KIND_OVERRIDE, "sugar", "none", null), listOf(KIND_OVERRIDE, "milk", "soy", null), listOf(KIND_LEARNING, null, null, true)),
            repository.load().operations.map { listOf(it.kind, it.attribute, it.value, it.enabled) },
        )
    }

    @Test
    fun learningSwitchShowsInTheCachedProfileAndTheQueueBelongsToItsUser() = runBlocking {
        repository.bindUser("u1")
        repository.cacheProfile(HabitProfileResponse(learningEnabled = true))
        // setLearning returns the cached profile with the switch already flipped, and it queues
        // the change for u1.
        assertEquals(false, repository.setLearning("u1", false)?.learningEnabled)
        assertTrue(repository.hasPendingOperations("u1"))
        assertFalse(repository.hasPendingOperations("u2"))
        // Another user starts with an empty queue and no cached profile.
        assertEquals(LocalHabitState("u2"), repository.bindUser("u2"))
    }
}
