/*
 * Snapshot of the pendant link for listeners: a coarse phase, a user-facing detail message and
 * optional pendant diagnostics.
 */
package com.example.calorielens.ble

data class BleConnectionState(
    val phase: Phase,
    val detail: String = "",
    val diagnostics: PendantDiagnostics? = null,
) {
    enum class Phase {
        IDLE,
        SCANNING,
        CONNECTING,
        CONNECTED,
        ERROR,
    }

    companion object {
        val Idle = BleConnectionState(Phase.IDLE, "Не подключено")
    }
}
