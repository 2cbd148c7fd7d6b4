/*
 * Sealed set of BLE firmware-update outcomes, so a when can be exhaustive: session ready, handoff
 * started, or rejected with a reason.
 */
package com.example.calorielens.ble

import com.example.calorielens.update.FirmwareOtaSession

sealed interface FirmwareOtaBleEvent {
    data class Ready(val session: FirmwareOtaSession) : FirmwareOtaBleEvent
    data class HandoffStarted(val sessionId: String) : FirmwareOtaBleEvent
    data class Rejected(val reason: String) : FirmwareOtaBleEvent
}
