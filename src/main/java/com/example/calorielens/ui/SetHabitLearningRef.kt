/*
 * Adapts a SitoViewModel into a Boolean callback that forwards to setHabitLearning.
 */
package com.example.calorielens.ui

import com.example.calorielens.SitoViewModel

internal class SetHabitLearningRef(
    private val receiver: SitoViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setHabitLearning(p1)
    }
}
