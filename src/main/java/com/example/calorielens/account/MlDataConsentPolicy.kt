package com.example.calorielens.account

object MlDataConsentPolicy {
    /**
     * Omitted arguments keep the current values, so next(c, futureMaterials = false) clears both
     * toggles.
     */
    fun next(
        current: MlDataConsentChoice,
        futureMaterials: Boolean = current.futureMaterials,
        existingMaterials: Boolean = current.existingMaterials,
    ): MlDataConsentChoice =
        // Without consent for future materials, consent for existing materials is cleared too.
        if (futureMaterials) {
            MlDataConsentChoice(true, existingMaterials)
        } else {
            MlDataConsentChoice(false, false)
        }
}
