/*
 * On disposal, sets both status and navigation bar appearance back to light; a null controller
 * makes disposal do nothing.
 */
package com.example.calorielens.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class InsetsRestoreEffect(
    private val insetsController: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        insetsController?.isAppearanceLightStatusBars = true
        insetsController?.isAppearanceLightNavigationBars = true
    }
}
