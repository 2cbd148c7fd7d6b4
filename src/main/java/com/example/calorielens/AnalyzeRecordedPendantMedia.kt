/*
 * Hands an already recorded pendant event to the view model for analysis by its id.
 */
package com.example.calorielens

internal suspend fun analyzeRecordedPendantMedia(model: SitoViewModel, resolvedEventId: String) {
    model.analyzeExistingPendantCapture(resolvedEventId)
}
