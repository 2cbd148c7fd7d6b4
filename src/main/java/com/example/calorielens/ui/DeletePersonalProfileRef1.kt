/*
 * Adapts a SitoViewModel into a String callback that forwards to deletePersonalProfile.
 */
package com.example.calorielens.ui

import com.example.calorielens.SitoViewModel

internal class DeletePersonalProfileRef1(
    private val receiver: SitoViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.deletePersonalProfile(p1)
    }
}
