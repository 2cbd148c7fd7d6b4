/*
 * Declares nine named stages; each constant's ordinal follows declaration order.
 */
package com.example.calorielens.ui

enum class TelegramAuthStage {
    WELCOME,
    OPENING_TELEGRAM,
    VERIFYING,
    PROFILE,
    CANCELLED,
    ERROR,
    OFFLINE,
    RESTORING,
    MIGRATING,
}
