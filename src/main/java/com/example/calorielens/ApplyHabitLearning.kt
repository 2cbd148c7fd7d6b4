/*
 * Turns habit learning on or off: caches an optimistic profile when one is given, queues the
 * change locally, then syncs.
 */
package com.example.calorielens

import com.example.calorielens.data.HabitRepository
import com.example.calorielens.data.LocalHabitOperation
import com.example.calorielens.network.HabitProfileResponse

internal suspend fun applyHabitLearning(optimistic: HabitProfileResponse?, model: SitoViewModel, enabled: Boolean) {
    // A null optimistic profile skips only the caching, and the operation is still queued.
    optimistic?.let { model.habitRepository.cacheProfile(it) }
    model.habitRepository.enqueue(
        LocalHabitOperation(kind = HabitRepository.KIND_LEARNING, enabled = enabled)
    )
    // Runs after enqueue, so the newly queued operation exists before synchronization starts.
    model.synchronizeHabits()
}
