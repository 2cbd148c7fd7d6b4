/*
 * Adapts a SitoViewModel into a FoodProfile callback, so invoking it saves that profile through
 * savePersonalProfile.
 */
package com.example.calorielens.ui

import com.example.calorielens.SitoViewModel
import com.example.calorielens.model.FoodProfile

internal class SavePersonalProfileRef2(
    private val receiver: SitoViewModel,
) : (FoodProfile) -> Unit {
    override fun invoke(p1: FoodProfile) {
        receiver.savePersonalProfile(p1)
    }
}
