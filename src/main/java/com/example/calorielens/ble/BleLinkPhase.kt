/*
 * Internal link stages, from idle through initializing to ready.
 */
package com.example.calorielens.ble

enum class BleLinkPhase {
    IDLE,
    SCANNING,
    CONNECTING,
    INITIALIZING,
    READY,
}
