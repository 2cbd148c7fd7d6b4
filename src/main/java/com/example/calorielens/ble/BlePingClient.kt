/*
 * Drives the Bluetooth LE link to the pendant: it finds the pendant by active scan or background
 * auto-connect, sets up a GATT session, then receives photo and audio transfers. GATT callbacks
 * are re-posted to the main looper, and the handlers ignore any BluetoothGatt other than the
 * current one. Setup runs in order: MTU request, service discovery, chained subscriptions,
 * SET_MTU, then PING. The first PONG makes the link READY and starts time sync and the media
 * queue. Control commands pass through one queue with one write in flight, while status
 * notifications step each transfer toward an ACK or NACK.
 */
package com.example.calorielens.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.example.calorielens.ble.CaloriePendantBle.AUDIO_DATA_UUID
import com.example.calorielens.ble.CaloriePendantBle.CONTROL_UUID
import com.example.calorielens.ble.CaloriePendantBle.PHOTO_DATA_UUID
import com.example.calorielens.ble.CaloriePendantBle.SERVICE_UUID
import com.example.calorielens.ble.CaloriePendantBle.STATUS_UUID
import com.example.calorielens.model.AudioCaptureQuality
import com.example.calorielens.update.FirmwareOtaSession
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.zip.CRC32
import kotlin.math.max
import kotlin.math.min

/**
 * Decides between BLOCK_ACK and BLOCK_NACK in acknowledgeTransferBlock. It is true only when no
 * failure is recorded and the pendant's announced sequence and offset equal the host's next
 * expected sequence and byte count. Example: after 10 packets of 242 payload bytes, nextSequence
 * is 10 and receivedBytes is 2420, so sequence=10 with offset=2420 matches while offset=2400 does
 * not.
 */
internal fun transferBlockMatches(
    nextSequence: Int,
    receivedBytes: Int,
    failure: String?,
    announcedSequence: Int,
    announcedOffset: Int,
): Boolean = failure == null &&
    nextSequence == announcedSequence &&
    receivedBytes == announcedOffset

/**
 * Builds capture quality from status fields; both AUDIO_START and AUDIO_DONE use it. A missing
 * degraded field returns null, which lets finishTransferFromDevice keep the earlier value.
 * Degraded is true only for yes in any letter case, and missing or non-numeric counters become 0.
 */
internal fun parsePendantAudioQuality(fields: Map<String, String>): AudioCaptureQuality? {
    val degradedText = fields["degraded"] ?: return null
    return AudioCaptureQuality(
        degraded = degradedText.equals("yes", ignoreCase = true),
        droppedBlocks = fields["dropped_blocks"]?.toLongOrNull() ?: 0,
        droppedSamples = fields["dropped_samples"]?.toLongOrNull() ?: 0,
        queueHighWater = fields["queue_hwm"]?.toIntOrNull() ?: 0,
        maxSdWriteMs = fields["max_sd_write_ms"]?.toLongOrNull() ?: 0,
    )
}

/**
 * Maps the failure reasons set by handleDataPacket, finishTransferFromDevice,
 * maybeCompleteTransfer and the completion timeout to the short code sent in a NACK and counted by
 * recordPhotoNack. Checks run top to bottom and the first match wins. The sequence-gap reason
 * gives sequence, and the size-related, extra-packet and too-large reasons give size. Checksum
 * reasons give crc, the incomplete-data timeout gives timeout, and anything else, such as the
 * empty-packet reason, gives other.
 */
internal fun transferNackReasonCode(reason: String): String = when {
    reason.startsWith("Пропущен пакет") -> "sequence"
    reason.contains("Размер") || reason == "Получен лишний пакет" || reason == "Файл слишком большой" -> "size"
    reason.contains("Контрольная сумма") -> "crc"
    reason.startsWith("Не все данные пришли") -> "timeout"
    else -> "other"
}

/**
 * In the foreground the reconnect runnable scans actively; in the background it leaves
 * reconnection to an auto-connect request for the bound address.
 */
internal fun foregroundReconnectTransport(appInForeground: Boolean): ReconnectTransport =
    if (appInForeground) ReconnectTransport.ACTIVE_SCAN else ReconnectTransport.BACKGROUND_AUTO_CONNECT

/**
 * Guard shared by startScan, scheduleReconnect and the reconnect runnable. A new scan or
 * connection starts only from IDLE with no GATT object and no running scan, so these paths do not
 * start a second transport over an existing one.
 */
internal fun canStartBleTransport(
    phase: BleLinkPhase,
    hasGatt: Boolean,
    scannerStarted: Boolean,
): Boolean = phase == BleLinkPhase.IDLE && !hasGatt && !scannerStarted

/**
 * Only a PONG that arrives while INITIALIZING promotes the link to READY; later PONGs just refresh
 * diagnostics.
 */
internal fun shouldCompleteBleInitialization(phase: BleLinkPhase): Boolean =
    phase == BleLinkPhase.INITIALIZING

/**
 * QUEUE;RESUME is sent at most once per session, and only when the link is READY and the last
 * diagnostics report the pendant queue as paused; otherwise TIME_SYNC is followed by a plain
 * QUEUE;NEXT.
 */
internal fun shouldResumeDeferredQueue(
    phase: BleLinkPhase,
    queuePaused: Boolean,
    alreadyRequested: Boolean,
): Boolean = phase == BleLinkPhase.READY && queuePaused && !alreadyRequested

/**
 * onStateChanged receives every published state together with the current diagnostics.
 * onMediaReceived receives a completed payload plus a function that the caller invokes once it has
 * kept the media, and that function sends the ACK. onFirmwareOtaEvent reports the outcome of OTA
 * requests.
 */
class BlePingClient(
    context: Context,
    private val onStateChanged: (BleConnectionState) -> Unit,
    private val onMediaReceived: (PendantMediaPayload, () -> Unit) -> Unit,
    private val onFirmwareOtaEvent: (FirmwareOtaBleEvent) -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    // Holds the bound pendant address between instances under KEY_BOUND_DEVICE_ADDRESS.
    private val preferences = appContext.getSharedPreferences("", Context.MODE_PRIVATE)
    // All delayed work and all re-posted GATT callbacks run through this main-looper handler.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Current connection. Every callback and delayed task compares its own connection against this
    // one by identity and gives up when they differ, which is how events from old connections are
    // ignored.
    private var gatt: BluetoothGatt? = null
    private var scannerStarted = false
    // True while gatt is a background auto-connect request rather than a live link; connectAndPing
    // and resumeAutoReconnect tear such a request down and start a fresh attempt.
    private var waitingWithAutoConnect = false
    // Guards discoverServices so it runs once per session, whether onMtuChanged or a refused MTU
    // request triggers it.
    private var servicesRequested = false
    // Reset each session to DEFAULT_MTU, updated from onMtuChanged, and sent to the pendant as the
    // SET_MTU command.
    private var negotiatedMtu = DEFAULT_MTU
    private var controlCharacteristic: BluetoothGattCharacteristic? = null
    private var statusCharacteristic: BluetoothGattCharacteristic? = null
    private var photoDataCharacteristic: BluetoothGattCharacteristic? = null
    private var audioDataCharacteristic: BluetoothGattCharacteristic? = null
    // Pending control writes; at most one is in flight, held in controlWriteInFlight until
    // onCharacteristicWrite arrives for it.
    private val controlQueue = ArrayDeque<PendingControlCommand>()
    private var controlWriteInFlight: PendingControlCommand? = null
    // Only one media transfer exists at a time; beginTransfer replaces any previous one.
    private var incomingTransfer: IncomingTransfer? = null
    // Once set, scans accept only this address and automatic reconnects are allowed.
    private var boundDeviceAddress: String? = preferences.getString(KEY_BOUND_DEVICE_ADDRESS, null)
    // Set by connectAndPing and resumeAutoReconnect and cleared by close; together with a bound
    // address it gates every automatic reconnect.
    private var autoReconnectEnabled = false
    private var appInForeground = false
    // Backoff counter for scheduleReconnect, capped at 10 and reset by user actions and on
    // reaching READY.
    private var reconnectAttempt = 0
    // Latest pendant diagnostics merged from status messages; each published state carries them,
    // and resetSession clears them.
    private var diagnostics: PendantDiagnostics? = null
    private var queueResumeRequestedForSession = false
    // Internal stage, kept apart from the published phase. For example, while waiting with
    // auto-connect the published phase is SCANNING but this value is CONNECTING.
    private var linkPhase = BleLinkPhase.IDLE

    // Re-checks its preconditions when it runs, since state may have changed after it was posted;
    // it then scans in the foreground or requests a background auto-connect.
    private val reconnectRunnable = Runnable {
        if (!autoReconnectEnabled || boundDeviceAddress == null) return@Runnable
        if (!canStartBleTransport(linkPhase, gatt != null, scannerStarted)) return@Runnable
        if (foregroundReconnectTransport(appInForeground) == ReconnectTransport.ACTIVE_SCAN) {
            startScan("Ищу Sito рядом")
        } else {
            waitForBoundPendant()
        }
    }
    // Runs SCAN_TIMEOUT_MS after startScan if no matching pendant stopped the scan. With a bound
    // pendant and auto-reconnect it shows the waiting message and reschedules; otherwise it
    // reports that the pendant was not found.
    private val scanTimeout = Runnable {
        if (!scannerStarted) return@Runnable
        stopScan()
        linkPhase = BleLinkPhase.IDLE
        if (autoReconnectEnabled && boundDeviceAddress != null) {
            publish(BleConnectionState(BleConnectionState.Phase.SCANNING, WAITING_FOR_SITO_DETAIL))
            scheduleReconnect()
        } else {
            publish(BleConnectionState(BleConnectionState.Phase.ERROR, "Кулон не найден"))
        }
    }

    // Armed after PHOTO_DONE or AUDIO_DONE. If the transfer is still pending when it fires, the
    // transfer fails with the received and expected byte counts, a reason that
    // transferNackReasonCode maps to timeout. An unknown audio size shows as 0.
    private val transferCompletionTimeout = Runnable {
        val transfer = incomingTransfer ?: return@Runnable
        val connection = gatt ?: return@Runnable
        failTransfer(
            connection,
            transfer,
            "Не все данные пришли: ${transfer.receivedBytes}/${transfer.expectedBytes ?: 0}" + "",
        )
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The scan runs without filters, so matching happens here. A result counts as the
            // pendant if it advertises the service UUID or carries either known name, and if an
            // address is bound, the result's address must also match it, ignoring case.
            val advertisesPendant = result.scanRecord?.serviceUuids?.contains(
                ParcelUuid(SERVICE_UUID),
            ) == true
            val deviceName = result.device.name
            val matchesKnownName = deviceName == CaloriePendantBle.DEVICE_NAME ||
                deviceName == CaloriePendantBle.LEGACY_DEVICE_NAME
            if (!advertisesPendant && !matchesKnownName) return
            val expectedAddress = boundDeviceAddress
            if (expectedAddress != null && !result.device.address.equals(expectedAddress, ignoreCase = true)) {
                return
            }
            // Scanning stops before connecting, and any pending reconnect is removed so it cannot
            // start a second transport.
            stopScan()
            mainHandler.removeCallbacks(reconnectRunnable)
            publish(BleConnectionState(BleConnectionState.Phase.CONNECTING, "Подключаюсь к кулону"))
            linkPhase = BleLinkPhase.CONNECTING
            waitingWithAutoConnect = false
            // Direct connection with autoConnect false over the LE transport, since the device was
            // just seen.
            gatt = result.device.connectGatt(
                appContext,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE,
            )
            // connectGatt can return null; the phase goes back to IDLE so the backoff can start
            // another attempt.
            if (gatt == null) {
                linkPhase = BleLinkPhase.IDLE
                scheduleReconnect()
            }
        }

        // Clears scannerStarted without calling stopScan, so the timeout posted by startScan stays
        // pending and returns immediately when it runs.
        override fun onScanFailed(errorCode: Int) {
            scannerStarted = false
            linkPhase = BleLinkPhase.IDLE
            publish(BleConnectionState(BleConnectionState.Phase.ERROR, "Ошибка Bluetooth scan: $errorCode"))
            scheduleReconnect()
        }
    }

    // Each event is re-posted to mainHandler, so the handlers run on the main looper alongside the
    // other posted work.
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(connection: BluetoothGatt, status: Int, newState: Int) {
            mainHandler.post { handleConnectionStateChange(connection, status, newState) }
        }

        override fun onMtuChanged(connection: BluetoothGatt, mtu: Int, status: Int) {
            mainHandler.post {
                // Ignores MTU results from old connections, outside setup, or after discovery has
                // already been requested.
                if (gatt !== connection || linkPhase != BleLinkPhase.INITIALIZING || servicesRequested) return@post
                // A failed negotiation falls back to the default MTU instead of failing the link.
                negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else DEFAULT_MTU
                discoverServices(connection)
            }
        }

        override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
            mainHandler.post { handleServicesDiscovered(connection, status) }
        }

        override fun onDescriptorWrite(
            connection: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            mainHandler.post { handleDescriptorWrite(connection, descriptor, status) }
        }

        override fun onCharacteristicWrite(
            connection: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            mainHandler.post { handleCharacteristicWrite(connection, characteristic, status) }
        }

        // Callback used before API 33: the value is read from the characteristic and copied, so
        // the posted handler works on the bytes of this notification.
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(
            connection: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            val value = characteristic.value ?: return
            val valueCopy = value.copyOf()
            mainHandler.post {
                handleCharacteristicChanged(connection, characteristic.uuid, valueCopy)
            }
        }

        override fun onCharacteristicChanged(
            connection: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            val valueCopy = value.copyOf()
            mainHandler.post { handleCharacteristicChanged(connection, characteristic.uuid, valueCopy) }
        }
    }

    // Any non-success status is treated as a disconnect and goes through reconnect handling,
    // whatever newState reports.
    private fun handleConnectionStateChange(
        connection: BluetoothGatt,
        status: Int,
        newState: Int,
    ) {
        if (gatt !== connection) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            handleUnexpectedDisconnect(connection, "Связь прервалась · переподключаюсь")
            return
        }
        when (newState) {
            // On connect, the first pendant seen is bound, per-session setup state is reset,
            // faster link parameters are requested and the MTU request starts.
            BluetoothProfile.STATE_CONNECTED -> {
                waitingWithAutoConnect = false
                mainHandler.removeCallbacks(reconnectRunnable)
                // Binding happens once and is persisted, so later scans and auto-connects target
                // only this device.
                if (boundDeviceAddress == null) {
                    boundDeviceAddress = connection.device.address
                    preferences.edit().putString(KEY_BOUND_DEVICE_ADDRESS, boundDeviceAddress).apply()
                }
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTING, "Настраиваю BLE-соединение"))
                linkPhase = BleLinkPhase.INITIALIZING
                servicesRequested = false
                negotiatedMtu = DEFAULT_MTU
                queueResumeRequestedForSession = false
                // Priority and PHY requests are best effort, and their failures are swallowed.
                requestHighConnectionPriority(connection)
                requestFastPhy(connection)
                // If the MTU request is refused, no onMtuChanged follows, so discovery starts at
                // once with the default MTU.
                if (!connection.requestMtu(REQUESTED_MTU)) {
                    discoverServices(connection)
                }
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                handleUnexpectedDisconnect(connection, WAITING_FOR_SITO_DETAIL)
            }
        }
    }

    // All four characteristics of the pendant service must be present; otherwise the link closes
    // with a message asking for newer pendant firmware.
    private fun handleServicesDiscovered(connection: BluetoothGatt, status: Int) {
        if (gatt !== connection) return
        if (linkPhase != BleLinkPhase.INITIALIZING) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionError(connection, "Сервис кулона недоступен")
            return
        }

        val service = connection.getService(SERVICE_UUID)
        controlCharacteristic = service?.getCharacteristic(CONTROL_UUID)
        statusCharacteristic = service?.getCharacteristic(STATUS_UUID)
        photoDataCharacteristic = service?.getCharacteristic(PHOTO_DATA_UUID)
        audioDataCharacteristic = service?.getCharacteristic(AUDIO_DATA_UUID)
        // Local copies allow smart casts over the mutable fields.
        val controlCharacteristic = controlCharacteristic
        val statusCharacteristic = statusCharacteristic
        val photoDataCharacteristic = photoDataCharacteristic
        val audioDataCharacteristic = audioDataCharacteristic
        if (
            controlCharacteristic == null ||
            statusCharacteristic == null ||
            photoDataCharacteristic == null ||
            audioDataCharacteristic == null
        ) {
            connectionError(connection, "Нужна прошивка кулона версии 0.3.0")
            return
        }

        publish(BleConnectionState(BleConnectionState.Phase.CONNECTING, "Подписываюсь на данные кулона"))
        // Starts the subscription chain, which handleDescriptorWrite continues.
        subscribe(connection, statusCharacteristic)
    }

    // Android's GATT client takes one outstanding operation at a time, so each descriptor write
    // waits for the previous write's callback before the next one starts.
    private fun handleDescriptorWrite(
        connection: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        if (gatt !== connection) return
        if (linkPhase != BleLinkPhase.INITIALIZING) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionError(connection, "Не удалось подписаться на данные кулона")
            return
        }

        // Subscriptions are chained: status, then photo data, then audio data.
        when (descriptor.characteristic.uuid) {
            STATUS_UUID -> {
                val photoDataCharacteristic = photoDataCharacteristic
                if (photoDataCharacteristic != null) subscribe(connection, photoDataCharacteristic)
            }

            PHOTO_DATA_UUID -> {
                val audioDataCharacteristic = audioDataCharacteristic
                if (audioDataCharacteristic != null) subscribe(connection, audioDataCharacteristic)
            }

            // After the last subscription, the negotiated MTU is sent as the first control
            // command, after the usual gap.
            AUDIO_DATA_UUID -> scheduleControl(
                connection,
                "" + negotiatedMtu,
                ControlAction.SET_MTU,
            )
        }
    }

    // Completes the in-flight control write, picks a follow-up command based on the action that
    // finished, and drains the queue after CONTROL_GATT_GAP_MS. A failed write closes the link
    // through connectionError.
    private fun handleCharacteristicWrite(
        connection: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        if (gatt !== connection || characteristic.uuid != CONTROL_UUID) return
        val completed = controlWriteInFlight ?: return
        // A completion from an earlier connection is ignored so it cannot clear the current
        // in-flight command.
        if (completed.connection !== connection) return
        controlWriteInFlight = null
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionError(connection, "Кулон не принял команду")
            return
        }
        when (completed.action) {
            // Handshake chain: SET_MTU is followed by PING, and the PONG reply then promotes the
            // link.
            ControlAction.SET_MTU -> {
                if (linkPhase == BleLinkPhase.INITIALIZING) {
                    scheduleControl(connection, "PING", ControlAction.PING)
                }
            }

            // After time sync, a paused pendant queue is resumed once; otherwise the next queued
            // item is requested.
            ControlAction.TIME_SYNC -> {
                if (shouldResumeDeferredQueue(
                        linkPhase,
                        diagnostics?.queuePausedForWake == true,
                        queueResumeRequestedForSession,
                    )
                ) {
                    queueResumeRequestedForSession = true
                    scheduleControl(connection, "QUEUE;RESUME", ControlAction.QUEUE_RESUME)
                } else {
                    scheduleControl(connection, "QUEUE;NEXT", ControlAction.QUEUE_NEXT)
                }
            }

            ControlAction.QUEUE_RESUME -> {
                scheduleControl(connection, "QUEUE;NEXT", ControlAction.QUEUE_NEXT)
            }

            else -> Unit
        }
        // The delay spaces out consecutive control writes; drainControlQueue sends nothing while
        // another write is in flight.
        mainHandler.postDelayed({
            if (gatt === connection) drainControlQueue()
        }, CONTROL_GATT_GAP_MS)
    }

    // User-started connect. It marks the app as foreground and enables auto-reconnect, and it does
    // nothing if a live link or a scan already exists. Otherwise it replaces any background
    // auto-connect request with a fresh active scan and resets the backoff.
    fun connectAndPing() {
        appInForeground = true
        autoReconnectEnabled = true
        // A gatt that is only an auto-connect wait does not count as connected; it is torn down
        // below.
        if (gatt != null && !waitingWithAutoConnect) return
        if (scannerStarted) return
        reconnectAttempt = 0
        mainHandler.removeCallbacks(reconnectRunnable)
        stopScan()
        val existingGatt = gatt
        // gatt is cleared before disconnect, so any later callbacks from the old object fail the
        // identity checks.
        gatt = null
        waitingWithAutoConnect = false
        resetSession()
        existingGatt?.disconnect()
        existingGatt?.close()
        linkPhase = BleLinkPhase.IDLE

        startScan("")
    }

    fun hasBoundPendant(): Boolean = boundDeviceAddress != null

    // Requires a READY link and rejects at once otherwise. The pendant answers later with an
    // OTA_READY or OTA_REJECTED status, which handleStatus turns into an event.
    fun prepareFirmwareOta() {
        val connection = gatt
        if (connection == null || linkPhase != BleLinkPhase.READY) {
            onFirmwareOtaEvent(FirmwareOtaBleEvent.Rejected("Sito не подключён"))
            return
        }
        enqueueControl(connection, "OTA;PREPARE", ControlAction.OTA_PREPARE)
    }

    // Confirms the OTA session to the pendant; its OTA_HANDOFF_ACKED status then produces
    // HandoffStarted.
    fun acknowledgeFirmwareOta(sessionId: String) {
        val connection = gatt
        if (connection == null || linkPhase != BleLinkPhase.READY) {
            onFirmwareOtaEvent(FirmwareOtaBleEvent.Rejected("Соединение с Sito потеряно"))
            return
        }
        enqueueControl(
            connection,
            "OTA;HANDOFF_ACK;session=$sessionId",
            ControlAction.OTA_HANDOFF_ACK,
        )
    }

    // Sent whenever a connection object exists, with no phase check. With no connection it does
    // nothing and emits no event.
    fun abortFirmwareOta() {
        val connection = gatt ?: return
        enqueueControl(connection, "OTA;ABORT", ControlAction.OTA_ABORT)
    }

    // Return to the foreground. With a bound pendant and no running scan, a background
    // auto-connect wait becomes an immediate reconnect, which now scans actively because
    // appInForeground is already true. An existing live link is left alone.
    fun resumeAutoReconnect() {
        appInForeground = true
        if (boundDeviceAddress == null || scannerStarted) return
        autoReconnectEnabled = true
        reconnectAttempt = 0

        if (waitingWithAutoConnect) {
            val existingGatt = gatt
            gatt = null
            waitingWithAutoConnect = false
            resetSession()
            existingGatt?.disconnect()
            existingGatt?.close()
            linkPhase = BleLinkPhase.IDLE
        } else if (gatt != null) {
            return
        }

        publish(BleConnectionState(BleConnectionState.Phase.SCANNING, WAITING_FOR_SITO_DETAIL))
        scheduleReconnect(delayMs = 0L)
    }

    // Move to the background. An active scan for a bound pendant is swapped for an immediate
    // background auto-connect; connected or unbound states stay as they are.
    fun pauseForegroundReconnect() {
        appInForeground = false
        if (!scannerStarted || gatt != null || boundDeviceAddress == null) return
        stopScan()
        linkPhase = BleLinkPhase.IDLE
        scheduleReconnect(delayMs = 0L)
    }

    // Background reconnect: asks the stack to connect to the bound address whenever it appears,
    // with autoConnect set to true and no timeout. If the adapter rejects the stored address, a
    // scan is started instead.
    @SuppressLint("MissingPermission")
    private fun waitForBoundPendant() {
        val bluetoothAdapter = bluetoothManager?.adapter
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            publish(BleConnectionState(BleConnectionState.Phase.ERROR, "Включи Bluetooth на телефоне"))
            return
        }
        val address = boundDeviceAddress ?: return
        val device = runCatching { bluetoothAdapter.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            startScan("")
            return
        }

        publish(BleConnectionState(BleConnectionState.Phase.SCANNING, WAITING_FOR_SITO_DETAIL))
        // Published as SCANNING but CONNECTING internally, which blocks canStartBleTransport until
        // this request connects or is replaced.
        linkPhase = BleLinkPhase.CONNECTING
        gatt = device.connectGatt(appContext, true, gattCallback, BluetoothDevice.TRANSPORT_LE)
        waitingWithAutoConnect = gatt != null
        if (gatt == null) {
            linkPhase = BleLinkPhase.IDLE
            scheduleReconnect()
        }
    }

    // Starts a low-latency scan without filters and arms the scan timeout. It refuses while
    // another transport is active, and it reports an error when Bluetooth is off or no LE scanner
    // exists.
    @SuppressLint("MissingPermission")
    private fun startScan(detail: String) {
        if (!canStartBleTransport(linkPhase, gatt != null, scannerStarted)) return
        val bluetoothAdapter = bluetoothManager?.adapter
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            publish(BleConnectionState(BleConnectionState.Phase.ERROR, "Включи Bluetooth на телефоне"))
            return
        }
        val scanner = bluetoothAdapter.bluetoothLeScanner
        if (scanner == null) {
            publish(BleConnectionState(BleConnectionState.Phase.ERROR, "BLE недоступен на этом телефоне"))
            return
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        linkPhase = BleLinkPhase.SCANNING
        scannerStarted = true
        publish(BleConnectionState(BleConnectionState.Phase.SCANNING, detail))
        scanner.startScan(emptyList(), settings, scanCallback)
        mainHandler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS)
    }

    // Full shutdown: disables auto-reconnect, cancels scan and reconnect, closes the connection
    // and publishes Idle; the bound address is kept.
    @SuppressLint("MissingPermission")
    fun close() {
        autoReconnectEnabled = false
        reconnectAttempt = 0
        mainHandler.removeCallbacks(reconnectRunnable)
        stopScan()
        val existingGatt = gatt
        gatt = null
        waitingWithAutoConnect = false
        resetSession()
        existingGatt?.disconnect()
        existingGatt?.close()
        linkPhase = BleLinkPhase.IDLE
        publish(BleConnectionState.Idle)
    }

    // Unbinds first, so close and any later scan no longer target the old address.
    fun forgetBoundPendant() {
        boundDeviceAddress = null
        preferences.edit().remove(KEY_BOUND_DEVICE_ADDRESS).apply()
        close()
    }

    // Runs at most once per session; a refused request closes the link.
    @SuppressLint("MissingPermission")
    private fun discoverServices(connection: BluetoothGatt) {
        if (servicesRequested) return
        servicesRequested = true
        if (!connection.discoverServices()) {
            connectionError(connection, "Не удалось запросить BLE-сервисы")
        }
    }

    // Turns on local notification delivery, then writes the client configuration descriptor. A
    // missing descriptor or any refused call closes the link.
    @SuppressLint("MissingPermission")
    private fun subscribe(
        connection: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
        if (descriptor == null || !connection.setCharacteristicNotification(characteristic, true)) {
            connectionError(connection, "Кулон не даёт подписаться на данные")
            return
        }
        descriptor.value = if (
            characteristic.uuid == STATUS_UUID &&
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        ) {
            byteArrayOf()
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // A true result only means the write was accepted for sending; handleDescriptorWrite
        // receives the outcome and continues the chain.
        if (!connection.writeDescriptor(descriptor)) {
            connectionError(connection, "Не удалось включить уведомления кулона")
        }
    }

    // Drops commands for old connections and any command whose exact text is already in flight or
    // queued. For example, two QUEUE;NEXT requests made while the first is still pending result in
    // one write.
    @SuppressLint("MissingPermission")
    private fun enqueueControl(
        connection: BluetoothGatt,
        command: String,
        action: ControlAction,
    ) {
        if (gatt !== connection) return
        val queued = PendingControlCommand(connection, command, action)
        val alreadyQueued = controlWriteInFlight?.command == command ||
            controlQueue.any { it.command == command }
        if (!alreadyQueued) {
            // Transport acknowledgements jump ahead of other pending commands.
            if (action.isTransportAck()) {
                controlQueue.addFirst(queued)
            } else {
                controlQueue.addLast(queued)
            }
            drainControlQueue()
        }
    }

    // Sends the head of the queue when no write is in flight. Commands for an old connection are
    // skipped by recursion until a current one is found or the queue is empty. The text goes out
    // as UTF-8 with the default write type, which expects a response, so onCharacteristicWrite
    // arrives and clears the slot.
    @SuppressLint("MissingPermission")
    private fun drainControlQueue() {
        if (controlWriteInFlight != null) return
        val queued = controlQueue.removeFirstOrNull() ?: return
        if (gatt !== queued.connection) {
            drainControlQueue()
            return
        }
        val characteristic = controlCharacteristic ?: run {
            connectionError(queued.connection, "У кулона нет канала команд")
            return
        }
        controlWriteInFlight = queued
        val bytes = queued.command.toByteArray(StandardCharsets.UTF_8)
        // API 33 and later return a status code; older APIs take the value set on the
        // characteristic and return a boolean.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            queued.connection.writeCharacteristic(
                characteristic,
                bytes,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = bytes
                queued.connection.writeCharacteristic(characteristic)
            }
        }
        // A refused write frees the slot and closes the link, which also clears the queue.
        if (!accepted) {
            controlWriteInFlight = null
            connectionError(queued.connection, "Не удалось отправить команду кулону")
        }
    }

    // Delays the enqueue and re-checks when it fires. The connection must still be current,
    // handshake commands are dropped while a transfer is running, and SET_MTU or PING go out only
    // during setup. A TIME_SYNC dropped this way also skips the queue request that would follow
    // it.
    private fun scheduleControl(
        connection: BluetoothGatt,
        command: String,
        action: ControlAction,
        delayMs: Long = CONTROL_GATT_GAP_MS,
    ) {
        mainHandler.postDelayed({
            if (gatt !== connection) return@postDelayed
            if (action.isHandshakeAction() && incomingTransfer != null) return@postDelayed
            if (
                (action == ControlAction.SET_MTU || action == ControlAction.PING) &&
                linkPhase != BleLinkPhase.INITIALIZING
            ) {
                return@postDelayed
            }
            enqueueControl(connection, command, action)
        }, delayMs)
    }

    // Routes notifications by characteristic: status text is decoded as UTF-8, and data packets go
    // to the transfer of the matching media type.
    private fun handleCharacteristicChanged(
        connection: BluetoothGatt,
        uuid: UUID,
        value: ByteArray,
    ) {
        if (gatt !== connection) return
        when (uuid) {
            STATUS_UUID -> handleStatus(connection, value.toString(StandardCharsets.UTF_8))
            PHOTO_DATA_UUID -> handleDataPacket(connection, PendantMediaType.PHOTO, value)
            AUDIO_DATA_UUID -> handleDataPacket(connection, PendantMediaType.AUDIO, value)
        }
    }

    // Dispatches a status line by its prefix, and the first matching branch wins. Each branch
    // publishes a user message and moves the handshake, transfer, queue or OTA flow forward.
    private fun handleStatus(connection: BluetoothGatt, status: String) {
        when {
            // PONG carries diagnostics. The PONG received during setup makes the link READY,
            // resets the backoff and schedules time sync using the phone clock in whole epoch
            // seconds; for example, 12_345_678 ms gives 12345.
            status.startsWith("PONG") -> {
                updateDiagnostics(status)
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Sito синхронизирован"))
                if (shouldCompleteBleInitialization(linkPhase)) {
                    linkPhase = BleLinkPhase.READY
                    reconnectAttempt = 0
                    scheduleControl(
                        connection,
                        "TIME;epoch_s=${System.currentTimeMillis() / 1_000L}",
                        ControlAction.TIME_SYNC,
                    )
                }
            }

            status.startsWith("") -> {
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Время Sito синхронизировано"))
            }

            status.startsWith("STORAGE;") -> {
                updateDiagnostics(status)
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Память обновлена"))
            }

            status.startsWith("CAPTURE;") -> {
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Кулон снимает фото"))
            }

            status.startsWith("VOICE;state=started") ->
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Sito записывает голос"))

            status.startsWith("VOICE;state=stopped") ->
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Sito завершил запись"))

            status.startsWith("VOICE;state=draining") ->
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Sito сохраняет запись"))

            status.startsWith("VOICE;state=drain_timeout") ->
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Карта памяти отвечает медленно"))

            // Once a recording is ready and no transfer is running, the next queue item is
            // requested.
            status.startsWith("VOICE;state=ready") -> {
                val fields = parseStatusFields(status)
                val degraded = fields["degraded"] == "yes"
                publish(
                    BleConnectionState(
                        BleConnectionState.Phase.CONNECTED,
                        if (degraded) "Запись сохранена с потерями" else "Запись готова",
                    ),
                )
                if (incomingTransfer == null) {
                    scheduleControl(connection, "QUEUE;NEXT", ControlAction.QUEUE_NEXT)
                }
            }

            // Manifests raise connection priority before the bulk data arrives.
            status.startsWith("PHOTO;") -> {
                requestHighConnectionPriority(connection)
                startPhotoTransfer(connection, status)
            }
            status.startsWith("AUDIO_START;") -> {
                requestHighConnectionPriority(connection)
                startAudioTransfer(connection, status)
            }
            // Block boundary, answered with BLOCK_ACK or BLOCK_NACK.
            status.startsWith("BLOCK_DONE;") -> acknowledgeTransferBlock(connection, status)
            status.startsWith("PHOTO_DONE;") -> {
                finishTransferFromDevice(connection, PendantMediaType.PHOTO, status)
            }

            status.startsWith("AUDIO_DONE;") -> {
                finishTransferFromDevice(connection, PendantMediaType.AUDIO, status)
            }

            // Drops the matching transfer without sending a NACK.
            status.startsWith("TRANSFER_PAUSED;") -> clearPausedTransfer(status)
            // The pendant has accepted the ACK, so the next queued item is requested.
            status.startsWith("PHOTO_ACKED;") -> {
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Фото сохранено"))
                scheduleControl(connection, "QUEUE;NEXT", ControlAction.QUEUE_NEXT)
            }
            status.startsWith("AUDIO_ACKED;") -> {
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Запись сохранена"))
                scheduleControl(connection, "QUEUE;NEXT", ControlAction.QUEUE_NEXT)
            }

            // Queue drained: the connection priority returns to balanced after the bulk transfers.
            status.startsWith("QUEUE_EMPTY") -> {
                requestBalancedConnectionPriority(connection)
                publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Sito синхронизирован"))
            }

            status.startsWith("QUEUE_QUARANTINED;") -> {
                // count defaults to 1 when absent, and the stored undelivered count only rises;
                // for example, a stored 3 and a count of 1 keep 3.
                val quarantined = parseStatusFields(status)["count"]?.toIntOrNull() ?: 1
                diagnostics = (diagnostics ?: PendantDiagnostics()).copy(
                    undeliveredMedia = max(diagnostics?.undeliveredMedia ?: 0, quarantined),
                )
                publish(
                    BleConnectionState(
                        BleConnectionState.Phase.CONNECTED,
                        "Одна запись Sito не была доставлена",
                    ),
                )
            }

            // Every field except offset is required. A missing key makes getValue throw, as does a
            // non-numeric deadline, and either failure is reported as Rejected instead of Ready. A
            // missing offset becomes 0.
            status.startsWith("OTA_READY;") -> {
                val fields = parseStatusFields(status)
                val session = runCatching {
                    FirmwareOtaSession(
                        fields.getValue("session"),
                        fields.getValue("ssid"),
                        fields.getValue("password"),
                        fields.getValue("token"),
                        fields["offset"]?.toLongOrNull() ?: 0L,
                        fields.getValue("deadline_epoch_ms").toLong(),
                    )
                }.getOrElse {
                    onFirmwareOtaEvent(FirmwareOtaBleEvent.Rejected(""))
                    return
                }
                onFirmwareOtaEvent(FirmwareOtaBleEvent.Ready(session))
            }
            status.startsWith("OTA_HANDOFF_ACKED;") -> {
                val sessionId = parseStatusFields(status)["session"].orEmpty()
                onFirmwareOtaEvent(FirmwareOtaBleEvent.HandoffStarted(sessionId))
            }
            status.startsWith("OTA_REJECTED;") -> {
                val reason = parseStatusFields(status)["reason"] ?: "Sito отклонил обновление"
                onFirmwareOtaEvent(FirmwareOtaBleEvent.Rejected(reason))
            }
            status.startsWith("QUEUE_DEFERRED;") -> {
                publish(
                    BleConnectionState(
                        BleConnectionState.Phase.CONNECTED,
                        "Некоторые записи Sito будут отправлены при следующем подключении",
                    ),
                )
            }
            // Pendant going to sleep: the priority drops and listeners see the waiting message,
            // but the link itself is not closed here.
            status.startsWith("SLEEP;") -> {
                requestBalancedConnectionPriority(connection)
                publish(BleConnectionState(BleConnectionState.Phase.SCANNING, WAITING_FOR_SITO_DETAIL))
            }
            status.startsWith("ERROR;") -> {
                publish(
                    BleConnectionState(
                        BleConnectionState.Phase.CONNECTED,
                        "" + status.removePrefix("ERROR;"),
                    ),
                )
            }
        }
    }

    // Drops the current transfer when the paused transport id matches and, if an event id is
    // given, that matches too, ignoring case. The collected bytes are discarded and no NACK is
    // sent.
    private fun clearPausedTransfer(status: String) {
        val fields = parseStatusFields(status)
        val transportId = fields[""]?.toIntOrNull() ?: return
        val eventId = fields["event_id"]
        val transfer = incomingTransfer ?: return
        if (transfer.transportId != transportId) return
        if (eventId != null && !transfer.eventId.equals(eventId, ignoreCase = true)) return
        mainHandler.removeCallbacks(transferCompletionTimeout)
        incomingTransfer = null
        publish(
            BleConnectionState(
                BleConnectionState.Phase.CONNECTED,
                "Sito сохраняет новый приём",
            ),
        )
    }

    // Validates a photo manifest before any bytes are collected: the transport id, size and CRC
    // must parse, and the size must lie in 1..MAX_PHOTO_BYTES. A bad manifest with a known id gets
    // a DROP; without an id nothing is sent.
    private fun startPhotoTransfer(connection: BluetoothGatt, manifest: String) {
        val fields = parseStatusFields(manifest)
        val transportId = fields[""]?.toIntOrNull()
        // Without an event id, one is built from the transport id; for example, 7 gives
        // legacy-photo-7.
        val eventId = fields["event_id"]
            ?: "legacy-photo-${transportId?.toString() ?: "unknown"}"
        // Zero, negative or unparsable capture times become null.
        val capturedAtEpochMs = fields["captured_at_ms"]
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        val size = fields["size"]?.toIntOrNull()
        // The CRC is parsed as hexadecimal into a Long and narrowed to Int so it can be compared
        // with CRC32.value.toInt(); for example, ffffffff becomes -1.
        val crc = fields[""]?.toLongOrNull(16)?.toInt()
        if (transportId == null || size == null || crc == null || size !in 1..MAX_PHOTO_BYTES) {
            publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Кулон прислал неверный размер фото"))
            if (transportId != null) {
                enqueueControl(connection, "DROP;type=PHOTO;id=$transportId", ControlAction.DROP)
            }
            return
        }
        // The detail shows the size in whole KiB by integer division; for example, 150000 bytes
        // gives 146.
        beginTransfer(
            type = PendantMediaType.PHOTO,
            transportId = transportId,
            eventId = eventId,
            capturedAtEpochMs = capturedAtEpochMs,
            expectedBytes = size,
            expectedCrc = crc,
            audioQuality = null,
            detail = "Получаю фото: ${size / 1024}" + "",
        )
    }

    // Accepts only 16-bit mono audio at AUDIO_SAMPLE_RATE, and size and CRC stay unknown until
    // AUDIO_DONE. An unsupported format is reported but neither dropped nor NACKed, and the
    // current transfer is left as it is.
    private fun startAudioTransfer(connection: BluetoothGatt, manifest: String) {
        val fields = parseStatusFields(manifest)
        val transportId = fields[""]?.toIntOrNull()
        val eventId = fields["event_id"]
            ?: "legacy-audio-${transportId?.toString() ?: "unknown"}"
        val capturedAtEpochMs = fields["captured_at_ms"]
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        // queued only switches the message between a stored recording and a live capture.
        val queued = fields["queued"] == "yes"
        val sampleRate = fields["rate"]?.toIntOrNull()
        val bits = fields["bits"]?.toIntOrNull()
        val channels = fields["channels"]?.toIntOrNull()
        val capturedQuality = parsePendantAudioQuality(fields)
        if (
            transportId == null ||
            sampleRate != AUDIO_SAMPLE_RATE ||
            bits != 16 ||
            channels != 1
        ) {
            publish(
                BleConnectionState(
                    BleConnectionState.Phase.CONNECTED,
                    "Кулон прислал неподдерживаемый формат записи",
                ),
            )
            return
        }
        beginTransfer(
            type = PendantMediaType.AUDIO,
            transportId = transportId,
            eventId = eventId,
            capturedAtEpochMs = capturedAtEpochMs,
            expectedBytes = null,
            expectedCrc = null,
            audioQuality = capturedQuality,
            detail = if (queued) {
                "Получаю сохранённую голосовую запись"
            } else {
                "Sito записывает голос"
            },
        )
    }

    // Cancels any pending completion timeout and replaces the current transfer. The buffer starts
    // at the expected size, or at AUDIO_INITIAL_BUFFER_BYTES for audio of unknown length.
    private fun beginTransfer(
        type: PendantMediaType,
        transportId: Int,
        eventId: String,
        capturedAtEpochMs: Long?,
        expectedBytes: Int?,
        expectedCrc: Int?,
        audioQuality: AudioCaptureQuality?,
        detail: String,
    ) {
        mainHandler.removeCallbacks(transferCompletionTimeout)
        incomingTransfer = IncomingTransfer(
            type = type,
            transportId = transportId,
            eventId = eventId,
            capturedAtEpochMs = capturedAtEpochMs,
            expectedBytes = expectedBytes,
            expectedCrc = expectedCrc,
            collector = ByteArrayOutputStream(expectedBytes ?: AUDIO_INITIAL_BUFFER_BYTES),
            audioQuality = audioQuality,
        )
        publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, detail))
    }

    // Every field must parse, and the block must belong to the current transfer by transport id,
    // event id (ignoring case) and type; otherwise the status is ignored with no reply. The type
    // text is upper-cased before valueOf, so photo maps to PHOTO.
    private fun acknowledgeTransferBlock(connection: BluetoothGatt, status: String) {
        val fields = parseStatusFields(status)
        val transfer = incomingTransfer ?: return
        val transportId = fields[""]?.toIntOrNull() ?: return
        val eventId = fields["event_id"] ?: return
        val type = fields["type"]?.uppercase()?.let {
            runCatching { PendantMediaType.valueOf(it) }.getOrNull()
        } ?: return
        val sequence = fields["sequence"]?.toIntOrNull() ?: return
        val offset = fields["offset"]?.toIntOrNull() ?: return
        if (
            transfer.transportId != transportId ||
            !transfer.eventId.equals(eventId, ignoreCase = true) ||
            transfer.type != type
        ) {
            return
        }
        // Once a failure is recorded, every later block is NACKed, because transferBlockMatches
        // requires that no failure exists.
        val matches = transferBlockMatches(
            transfer.nextSequence,
            transfer.receivedBytes,
            transfer.failure,
            sequence,
            offset,
        )
        // The reply echoes the announced sequence and offset, not the host's own counters.
        val command = "${if (matches) "BLOCK_ACK" else "BLOCK_NACK"};" +
            "type=${transfer.type.name}" + "" + "$transportId;" +
            "event_id=$eventId;" +
            "sequence=$sequence;" +
            "offset=$offset"
        // Block replies use the shorter WINDOW_CONTROL_GATT_GAP_MS, and enqueueControl places them
        // ahead of other pending commands.
        scheduleControl(
            connection,
            command,
            if (matches) ControlAction.BLOCK_ACK else ControlAction.BLOCK_NACK,
            delayMs = WINDOW_CONTROL_GATT_GAP_MS,
        )
    }

    // Handles PHOTO_DONE and AUDIO_DONE. It checks that the status belongs to the current
    // transfer, reconciles size and CRC with the manifest, marks the device as finished, tries to
    // complete and arms the grace timeout.
    private fun finishTransferFromDevice(
        connection: BluetoothGatt,
        type: PendantMediaType,
        doneStatus: String,
    ) {
        val doneFields = parseStatusFields(doneStatus)
        val transportId = doneFields[""]?.toIntOrNull() ?: return
        val transfer = incomingTransfer ?: return
        if (transfer.type != type || transfer.transportId != transportId) return
        val eventId = doneFields["event_id"]
        if (eventId != null && !transfer.eventId.equals(eventId, ignoreCase = true)) return
        val doneSize = doneFields["size"]?.toIntOrNull()
        val doneCrc = doneFields[""]?.toLongOrNull(16)?.toInt()
        when (type) {
            PendantMediaType.PHOTO -> {
                // For photos, a DONE that contradicts the manifest marks the transfer as failed;
                // when both differ, the CRC reason overwrites the size reason.
                if (doneSize != null && transfer.expectedBytes != doneSize) {
                    transfer.failure = "Размер манифеста изменился"
                }
                if (doneCrc != null && transfer.expectedCrc != doneCrc) {
                    transfer.failure = "Контрольная сумма манифеста изменилась"
                }
            }

            PendantMediaType.AUDIO -> {
                // Audio size and checksum are only known once the recording ends.
                transfer.expectedBytes = doneSize
                transfer.expectedCrc = doneCrc
                // The quality from AUDIO_START is replaced only when AUDIO_DONE carries a degraded
                // field.
                transfer.audioQuality = parsePendantAudioQuality(doneFields) ?: transfer.audioQuality
            }

            else -> Unit
        }
        transfer.deviceFinished = true
        // Completion can already succeed here if every byte arrived before DONE.
        maybeCompleteTransfer(connection, transfer)
        // The timeout is re-armed even after success. It then finds no transfer and returns, or a
        // new transfer cancels it in beginTransfer.
        mainHandler.removeCallbacks(transferCompletionTimeout)
        mainHandler.postDelayed(
            transferCompletionTimeout,
            TRANSFER_COMPLETION_GRACE_MS,
        )
    }

    // Appends one data notification to the current transfer of the same type. Checks run in order:
    // minimum length, sequence, overall cap, then expected size. A failure is only recorded and
    // its bytes are discarded; the failure is reported at completion or by the timeout.
    private fun handleDataPacket(
        connection: BluetoothGatt,
        type: PendantMediaType,
        packet: ByteArray,
    ) {
        val transfer = incomingTransfer ?: return
        if (transfer.type != type) return
        if (packet.size < PACKET_HEADER_BYTES) {
            transfer.failure = "Пустой пакет"
            return
        }
        // The header is a little-endian 16-bit packet sequence number.
        val sequence = (packet[0].toInt() and 0xff) or ((packet[1].toInt() and 0xff) shl 8)
        // Example: header bytes 0x05 0x01 give 5 + 256 = 261. After a gap, nextSequence does not
        // advance, so every later packet fails this check too.
        if (sequence != transfer.nextSequence) {
            transfer.failure = "Пропущен пакет ${transfer.nextSequence}"
            return
        }
        // The payload is everything after the header; for example, a 244-byte packet carries 242
        // bytes.
        val payloadSize = packet.size - PACKET_HEADER_BYTES
        val maximumBytes = when (type) {
            PendantMediaType.PHOTO -> MAX_PHOTO_BYTES
            else -> MAX_AUDIO_BYTES
        }
        if (transfer.receivedBytes + payloadSize > maximumBytes) {
            transfer.failure = "Файл слишком большой"
            return
        }
        val expectedBytes = transfer.expectedBytes
        // Audio has no expected size until AUDIO_DONE, so only the overall cap applies before
        // then.
        if (expectedBytes != null && transfer.receivedBytes + payloadSize > expectedBytes) {
            transfer.failure = "Получен лишний пакет"
            return
        }
        transfer.collector.write(packet, PACKET_HEADER_BYTES, payloadSize)
        // The running CRC covers only payload bytes, in arrival order.
        transfer.crc.update(packet, PACKET_HEADER_BYTES, payloadSize)
        transfer.receivedBytes += payloadSize
        transfer.nextSequence += 1
        maybeCompleteTransfer(connection, transfer)
    }

    // Proceeds only when size and CRC are known, the device has sent DONE and at least the
    // expected byte count has arrived. A recorded failure takes precedence over the size and CRC
    // checks.
    @SuppressLint("MissingPermission")
    private fun maybeCompleteTransfer(
        connection: BluetoothGatt,
        transfer: IncomingTransfer,
    ) {
        val expectedBytes = transfer.expectedBytes ?: return
        val expectedCrc = transfer.expectedCrc ?: return
        if (!transfer.deviceFinished || transfer.receivedBytes < expectedBytes) return
        mainHandler.removeCallbacks(transferCompletionTimeout)
        val failure = transfer.failure ?: when {
            transfer.receivedBytes != expectedBytes -> "Размер не совпал"
            // Compared as Int, matching how the expected CRC was narrowed.
            transfer.crc.value.toInt() != expectedCrc -> "Контрольная сумма не совпала"
            else -> null
        }
        if (failure != null) {
            failTransfer(connection, transfer, failure)
            return
        }
        // Cleared before delivery, so late packets or a repeated DONE cannot complete the transfer
        // again.
        incomingTransfer = null
        val bytes = transfer.collector.toByteArray()
        publish(
            BleConnectionState(
                BleConnectionState.Phase.CONNECTED,
                if (transfer.type == PendantMediaType.PHOTO) "Фото получено" else "Запись получена",
            ),
        )
        val payload = PendantMediaPayload(
            transfer.type,
            transfer.transportId,
            transfer.eventId,
            transfer.capturedAtEpochMs,
            bytes,
            transfer.audioQuality,
        )
        // The callback is posted. The ACK is queued only when the caller invokes the given
        // function while the same connection is still current. The pendant's PHOTO_ACKED or
        // AUDIO_ACKED reply then requests the next item.
        mainHandler.post {
            onMediaReceived(payload) {
                mainHandler.post {
                    if (gatt === connection) {
                        enqueueControl(
                            connection,
                            "" + transfer.type.name + "" + transfer.transportId +
                                ";event_id=${transfer.eventId}",
                            ControlAction.ACK,
                        )
                    }
                }
            }
        }
    }

    // Both media types send a NACK carrying the reason code. Photo failures also bump a local
    // counter in diagnostics and show a retry message.
    private fun failTransfer(
        connection: BluetoothGatt,
        transfer: IncomingTransfer,
        reason: String,
    ) {
        mainHandler.removeCallbacks(transferCompletionTimeout)
        // Only the current transfer can fail, so a second failure for the same transfer does
        // nothing.
        if (incomingTransfer !== transfer) return
        incomingTransfer = null
        if (transfer.type == PendantMediaType.PHOTO) {
            val reasonCode = transferNackReasonCode(reason)
            recordPhotoNack(reasonCode)
            publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Повторяю фото: $reason"))
            enqueueControl(
                connection,
                "NACK;type=PHOTO;" +
                    "id=${transfer.transportId};" +
                    "event_id=${transfer.eventId};" +
                    "reason=$reasonCode",
                ControlAction.NACK,
            )
        } else {
            publish(BleConnectionState(BleConnectionState.Phase.CONNECTED, "Запись не получена: $reason"))
            enqueueControl(
                connection,
                "NACK;type=AUDIO;" +
                    "id=${transfer.transportId};" +
                    "event_id=${transfer.eventId};" +
                    "reason=${transferNackReasonCode(reason)}",
                ControlAction.NACK,
            )
        }
    }

    // Increments the matching local photo NACK counter, and the code other leaves all counters
    // unchanged. A later PONG or STORAGE status can overwrite these counters through
    // updateDiagnostics.
    private fun recordPhotoNack(reasonCode: String) {
        val current = diagnostics ?: PendantDiagnostics()
        diagnostics = when (reasonCode) {
            "sequence" -> current.copy(photoNackSequence = current.photoNackSequence + 1)
            "size" -> current.copy(photoNackSize = current.photoNackSize + 1)
            "crc" -> current.copy(photoNackCrc = current.photoNackCrc + 1)
            "timeout" -> current.copy(photoNackTimeout = current.photoNackTimeout + 1)
            else -> current
        }
    }

    // Best effort: the return value is ignored, and runCatching swallows any exception.
    private fun requestHighConnectionPriority(connection: BluetoothGatt) {
        runCatching {
            connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestFastPhy(connection: BluetoothGatt) {
        runCatching {
            connection.setPreferredPhy(
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED,
            )
        }
    }

    private fun requestBalancedConnectionPriority(connection: BluetoothGatt) {
        runCatching {
            connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
        }
    }

    // Always cancels the scan timeout, even when no scan is running.
    @SuppressLint("MissingPermission")
    private fun stopScan() {
        mainHandler.removeCallbacks(scanTimeout)
        if (!scannerStarted) return
        bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scannerStarted = false
    }

    // Closes the connection, reports the error, and retries only when auto-reconnect is enabled
    // and a pendant is bound.
    private fun connectionError(connection: BluetoothGatt, message: String) {
        closeGatt(connection)
        publish(BleConnectionState(BleConnectionState.Phase.ERROR, message))
        if (autoReconnectEnabled && boundDeviceAddress != null) scheduleReconnect()
    }

    // Used for reported disconnects and failed connection status, so the object is closed without
    // calling disconnect. Without auto-reconnect or a bound pendant the published state returns to
    // Idle.
    private fun handleUnexpectedDisconnect(connection: BluetoothGatt, detail: String) {
        if (gatt === connection) gatt = null
        linkPhase = BleLinkPhase.IDLE
        waitingWithAutoConnect = false
        resetSession()
        connection.close()
        if (autoReconnectEnabled && boundDeviceAddress != null) {
            publish(BleConnectionState(BleConnectionState.Phase.SCANNING, detail))
            scheduleReconnect()
        } else {
            publish(BleConnectionState.Idle)
        }
    }

    // Replaces any pending reconnect with one delayed by min(5000, 750 × (attempt + 1)) ms, which
    // gives 750, 1500, …, 4500, then 5000 from the seventh attempt on. An explicit delay skips the
    // formula but still advances the counter, which stops at 10.
    private fun scheduleReconnect(delayMs: Long? = null) {
        mainHandler.removeCallbacks(reconnectRunnable)
        if (!autoReconnectEnabled || boundDeviceAddress == null) return
        if (!canStartBleTransport(linkPhase, gatt != null, scannerStarted)) return
        val delay = delayMs ?: min(
            RECONNECT_MAX_DELAY_MS,
            RECONNECT_BASE_DELAY_MS * (reconnectAttempt + 1L),
        )
        reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(10)
        mainHandler.postDelayed(reconnectRunnable, delay)
    }

    // Closes a connection after an error: the identity check keeps a newer gatt in place, while
    // session state is always reset.
    @SuppressLint("MissingPermission")
    private fun closeGatt(connection: BluetoothGatt) {
        if (gatt === connection) gatt = null
        linkPhase = BleLinkPhase.IDLE
        waitingWithAutoConnect = false
        resetSession()
        connection.disconnect()
        connection.close()
    }

    // Clears everything tied to one connection: setup flags, characteristics, queued and in-flight
    // commands, the transfer and its timeout, diagnostics, and the once-per-session resume flag.
    private fun resetSession() {
        mainHandler.removeCallbacks(transferCompletionTimeout)
        servicesRequested = false
        negotiatedMtu = DEFAULT_MTU
        controlCharacteristic = null
        statusCharacteristic = null
        photoDataCharacteristic = null
        audioDataCharacteristic = null
        controlQueue.clear()
        controlWriteInFlight = null
        incomingTransfer = null
        diagnostics = null
        queueResumeRequestedForSession = false
    }

    // Posts the callback. Diagnostics are read when the post runs, not when publish is called, so
    // a reset in between sends null diagnostics.
    private fun publish(state: BleConnectionState) {
        mainHandler.post {
            onStateChanged(state.copy(diagnostics = diagnostics))
        }
    }

    // Merges a PONG or STORAGE status into diagnostics. Each field takes the parsed value when it
    // is present and parsable, and otherwise keeps the previous value. Numbers use toIntOrNull or
    // toLongOrNull, and yes/no flags become true only for yes in any letter case, false for any
    // other present value.
    private fun updateDiagnostics(status: String) {
        val fields = parseStatusFields(status)
        val current = diagnostics ?: PendantDiagnostics()
        val batteryRaw = fields["battery"]
        diagnostics = current.copy(
            firmware = fields[""] ?: current.firmware,
            firmwareCode = fields["fw_code"]?.toIntOrNull() ?: current.firmwareCode,
            otaProtocol = fields["ota_protocol"]?.toIntOrNull() ?: current.otaProtocol,
            bleProtocol = fields["protocol"]?.toIntOrNull() ?: current.bleProtocol,
            deviceModel = fields["model"] ?: current.deviceModel,
            hardwareRevision = fields[""]?.toIntOrNull() ?: current.hardwareRevision,
            sdAvailable = fields[""]?.equals("yes", ignoreCase = true)
                ?: current.sdAvailable,
            sdTotalMb = fields[""]?.toLongOrNull() ?: current.sdTotalMb,
            sdUsedMb = fields[""]?.toLongOrNull() ?: current.sdUsedMb,
            sdUsedKb = fields[""]?.toLongOrNull() ?: current.sdUsedKb,
            sdFreeMb = fields[""]?.toLongOrNull() ?: current.sdFreeMb,
            batteryPercent = batteryRaw?.toIntOrNull() ?: current.batteryPercent,
            batterySensorAvailable = batteryRaw?.let {
                !it.equals("", ignoreCase = true) && it.toIntOrNull() != null
            } ?: current.batterySensorAvailable,
            audioEngine = fields["audio_engine"] ?: current.audioEngine,
            audioDroppedBlocks = fields["audio_dropped"]?.toLongOrNull()
                ?: current.audioDroppedBlocks,
            audioQueueHighWater = fields["audio_queue_hwm"]?.toIntOrNull()
                ?: current.audioQueueHighWater,
            audioMaxSdWriteMs = fields["audio_max_sd_ms"]?.toLongOrNull()
                ?: current.audioMaxSdWriteMs,
            photoNackSequence = fields["photo_nack_sequence"]?.toLongOrNull()
                ?: current.photoNackSequence,
            photoNackSize = fields["photo_nack_size"]?.toLongOrNull()
                ?: current.photoNackSize,
            photoNackCrc = fields["photo_nack_crc"]?.toLongOrNull()
                ?: current.photoNackCrc,
            photoNackTimeout = fields["photo_nack_timeout"]?.toLongOrNull()
                ?: current.photoNackTimeout,
            undeliveredMedia = fields["queue_quarantined"]?.toIntOrNull()
                ?: current.undeliveredMedia,
            queuePausedForWake = fields["queue_paused"]?.equals("yes", ignoreCase = true)
                ?: current.queuePausedForWake,
        )
    }

    // Mutable per-transfer state, compared by identity in failTransfer rather than by data
    // equality. For audio, expectedBytes and expectedCrc start null and are filled in from
    // AUDIO_DONE.
    private data class IncomingTransfer(
        val type: PendantMediaType,
        val transportId: Int,
        val eventId: String,
        val capturedAtEpochMs: Long?,
        var expectedBytes: Int?,
        var expectedCrc: Int?,
        val collector: ByteArrayOutputStream,
        val crc: CRC32 = CRC32(),
        var receivedBytes: Int = 0,
        var nextSequence: Int = 0,
        var deviceFinished: Boolean = false,
        var failure: String? = null,
        var audioQuality: AudioCaptureQuality? = null,
    )

    // Each command keeps its connection, so stale entries are skipped when the queue is drained.
    private data class PendingControlCommand(
        val connection: BluetoothGatt,
        val command: String,
        val action: ControlAction,
    )

    // Tags each control write, so onCharacteristicWrite can choose a follow-up and the queue can
    // put acknowledgements first.
    private enum class ControlAction {
        NONE,
        SET_MTU,
        PING,
        TIME_SYNC,
        QUEUE_NEXT,
        QUEUE_RESUME,
        BLOCK_ACK,
        BLOCK_NACK,
        ACK,
        NACK,
        DROP,
        OTA_PREPARE,
        OTA_HANDOFF_ACK,
        OTA_ABORT,
    }

    // These go to the front of the control queue in enqueueControl.
    private fun ControlAction.isTransportAck(): Boolean =
        this == ControlAction.BLOCK_ACK ||
            this == ControlAction.BLOCK_NACK ||
            this == ControlAction.ACK ||
            this == ControlAction.NACK

    // scheduleControl drops these while a transfer is in progress.
    private fun ControlAction.isHandshakeAction(): Boolean =
        this == ControlAction.SET_MTU ||
            this == ControlAction.PING ||
            this == ControlAction.TIME_SYNC || this == ControlAction.QUEUE_RESUME

    private companion object {
        private const val WAITING_FOR_SITO_DETAIL = "Жду Sito рядом"
        private const val KEY_BOUND_DEVICE_ADDRESS = "bound_device_address"
        private const val DEFAULT_MTU = 23
        private const val REQUESTED_MTU = 247
        /**
         * Gap between control writes and the default delay before scheduled commands.
         */
        private const val CONTROL_GATT_GAP_MS = 120L
        /**
         * Shorter delay used for block replies.
         */
        private const val WINDOW_CONTROL_GATT_GAP_MS = 15L
        /**
         * Size of the little-endian sequence header at the start of each data packet.
         */
        private const val PACKET_HEADER_BYTES = 2
        private const val AUDIO_SAMPLE_RATE = 16000
        /**
         * Photo cap of 2 MiB, checked against the manifest size and the received bytes.
         */
        private const val MAX_PHOTO_BYTES = 2097152
        private const val MAX_AUDIO_BYTES = 716800
        /**
         * Starting buffer for audio, which grows as bytes arrive.
         */
        private const val AUDIO_INITIAL_BUFFER_BYTES = 32768
        private const val SCAN_TIMEOUT_MS = 10_000L
        /**
         * Time allowed after DONE for remaining packets before the transfer fails.
         */
        private const val TRANSFER_COMPLETION_GRACE_MS = 5_000L
        private const val RECONNECT_BASE_DELAY_MS = 750L
        private const val RECONNECT_MAX_DELAY_MS = 5_000L

        /**
         * Descriptor that subscribe writes to turn on notifications.
         */
        val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID =
            UUID.fromString("")

        /**
         * Turns a status into key/value pairs. The first piece of the split is skipped, and a
         * piece is kept only if it has = after at least one character. The key ends at the first
         * =, the value keeps any later = signs, and a repeated key keeps its last value. Example:
         * pieces size=10 and a=b=c give size→10 and a→b=c, while =x and flag are dropped.
         */
        fun parseStatusFields(status: String): Map<String, String> =
            status.split(*charArrayOf()).drop(1).mapNotNull { field ->
                val separator = field.indexOf('=')
                if (separator <= 0) {
                    null
                } else {
                    field.substring(0, separator) to field.substring(separator + 1)
                }
            }.toMap()
    }
}
