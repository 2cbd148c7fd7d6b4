/*
 * Declares the fixed set of phases an account flow can report.
 */
package com.example.calorielens.account

enum class AccountPhase {
    LOADING,
    NEEDS_AUTH,
    OPENING_TELEGRAM,
    VERIFYING,
    PROFILE,
    AUTHENTICATED,
    CANCELLED,
    ERROR,
    OFFLINE,
}
