/*
 * Two constant version strings that identify consent texts for the account code.
 */
package com.example.calorielens.account

const val ML_DATA_CONSENT_VERSION = "ml-data-consent-2026-08-09"

const val SITO_CONSENT_VERSION = "privacy-2026-07-25"
