package com.example.calorielens.account

/**
 * What the account screens show; a fresh state is loading, signed out and without ML consent.
 */
data class AccountUiState(
    val phase: AccountPhase = AccountPhase.LOADING,
    val session: AccountSession? = null,
    val authorizationUrl: String? = null,
    val profileName: String = "",
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val sessionRestored: Boolean = false,
    val mlDataConsent: MlDataConsent = MlDataConsent.denied(),
    val mlDataConsentLoading: Boolean = false,
    val mlDataConsentSaving: Boolean = false,
    val mlDataConsentError: String? = null,
)
