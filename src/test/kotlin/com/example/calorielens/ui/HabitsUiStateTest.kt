/*
 * Checks toHabitsUiState, which maps the server's habit profile to UI rows. Each list keeps its
 * kind and its conflict and suppression flags, and each row gets an explanation chosen by
 * maturity. The offline and pending-sync arguments are passed straight into the state.
 */
package com.example.calorielens.ui

import com.example.calorielens.network.FrequentProductResponse
import com.example.calorielens.network.HabitPreferenceResponse
import com.example.calorielens.network.HabitProfileResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class HabitsUiStateTest {
    /**
     * The defaults give a mature preference with four supporting records and no conflicts. The
     * tests change only the conflict count and maturity.
     */
    private fun preference(id: String, conflicts: Int = 0, mature: Boolean = true) = HabitPreferenceResponse(
        id = id, foodIdentityId = "food:кофе", product = "кофе", attribute = "milk", value = "oat",
        allowedValues = listOf("oat", "cow"), mature = mature, supportCount = 4, conflictingCount = conflicts,
    )

    @Test
    fun profileListsKeepTheirKindConflictsAndFlags() {
        val state = HabitProfileResponse(
            learningEnabled = false,
            explicit = listOf(preference("o1")),
            learned = listOf(preference("l1", conflicts = 1), preference("l2", mature = false)),
            suppressed = listOf(preference("s1")),
            frequentProducts = listOf(FrequentProductResponse("кофе", 7)),
        ).toHabitsUiState(offline = true, pendingSync = true)

        val explicit = state.explicit.single()
        assertEquals(listOf("o1", false, false, false), listOf(explicit.id, explicit.learned, explicit.conflicted, explicit.suppressed))
        assertEquals(listOf(true, true), state.learned.map { it.learned })
        // One conflicting record is enough to mark a row as conflicted.
        assertEquals(listOf(true, false), state.learned.map { it.conflicted })
        // The mature row and the immature row have the same support count of 4, yet their
        // explanations differ.
        assertEquals(listOf("Замечено в записях: 4", "Пока присматриваюсь, записей: 4"), state.learned.map { it.explanation })
        assertEquals(listOf(true to false), state.suppressed.map { it.suppressed to it.learned })
        // Frequent products keep only their names and drop the count.
        assertEquals(listOf("кофе"), state.frequentProducts)
        assertEquals(listOf(false, true, true), listOf(state.learningEnabled, state.isOffline, state.hasPendingSync))
    }
}
