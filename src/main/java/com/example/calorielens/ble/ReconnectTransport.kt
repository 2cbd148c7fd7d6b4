/*
 * Names the two reconnect modes, visible only inside this module.
 */
package com.example.calorielens.ble

internal enum class ReconnectTransport {
    ACTIVE_SCAN,
    BACKGROUND_AUTO_CONNECT,
}
