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
        // 향후 자료 동의가 없으면 기존 자료 동의도 함께 해제한다.
        if (futureMaterials) {
            MlDataConsentChoice(true, existingMaterials)
        } else {
            MlDataConsentChoice(false, false)
        }
}
