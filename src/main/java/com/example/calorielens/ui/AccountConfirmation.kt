package com.example.calorielens.ui

/**
 * Account deletion has two separate confirmation states, while logout has one.
 */
private enum class AccountConfirmation {
    LOGOUT,
    DELETE_STEP_ONE,
    DELETE_STEP_TWO
}
