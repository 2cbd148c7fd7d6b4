/*
 * On disposal, removes the observer from the owner's lifecycle first, then calls
 * finalizeInterrupted, so the observer gets no further lifecycle events while finalizing runs.
 */
package com.example.calorielens.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VoiceObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val finalizeInterrupted: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        finalizeInterrupted()
    }
}
