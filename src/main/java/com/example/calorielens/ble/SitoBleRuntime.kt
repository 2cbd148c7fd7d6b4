/*
 * Each mutable flow stays private and is exposed only as a read-only view, so module code changes
 * values only through the three internal methods.
 */
package com.example.calorielens.ble

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide BLE status, inbox revision counter and firmware OTA event stream.
 */
internal object SitoBleRuntime {
    private val mutableState = MutableStateFlow(BleConnectionState.Idle)
    val state: StateFlow<BleConnectionState> = mutableState.asStateFlow()

    private val mutableInboxRevision = MutableStateFlow(0L)
    val inboxRevision: StateFlow<Long> = mutableInboxRevision.asStateFlow()

    /**
     * With no replay, events emitted while nobody collects are lost; eight buffer slots absorb
     * slow collectors.
     */
    private val mutableFirmwareOtaEvents = MutableSharedFlow<FirmwareOtaBleEvent>(extraBufferCapacity = 8)

    /** Firmware OTA events published by the BLE layer. */
    val firmwareOtaEvents: SharedFlow<FirmwareOtaBleEvent> = mutableFirmwareOtaEvents.asSharedFlow()

    internal fun publish(state: BleConnectionState) {
        mutableState.value = state
    }

    internal fun notifyInboxChanged() {
        // Each call bumps the counter, say 0 to 1, so collectors see a new value and reload.
        mutableInboxRevision.value += 1L
    }

    internal fun publishFirmwareOtaEvent(event: FirmwareOtaBleEvent) {
        // tryEmit never suspends; with eight events already buffered it returns false, and the
        // event is dropped.
        mutableFirmwareOtaEvents.tryEmit(event)
    }
}
