/*
 * A foreground Android service keeps a Bluetooth LE link to a pendant alive through BlePingClient,
 * publishes each connection state to SitoBleRuntime and to the ongoing status notification, and
 * saves media payloads the client receives. Companion functions send intents whose actions
 * onStartCommand dispatches to the client. The shared preferences file holds the bound device
 * address and an OTA-in-progress flag, and both gate the automatic start paths.
 * suspendForFirmwareOta sets the flag and then disconnects. resumeAfterFirmwareOta clears it and
 * then connects, so passive restarts stay off while an OTA runs.
 */
package com.example.calorielens.ble

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.sito.mobile.R
import com.example.calorielens.MainActivity
import com.example.calorielens.capture.PendantMediaInbox
import com.example.calorielens.capture.PendantMediaStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SitoBleService : Service() {
    /**
     * SupervisorJob keeps a failed save from cancelling the scope for later payloads, and the IO
     * dispatcher carries the disk writes. onDestroy cancels the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var bleClient: BlePingClient

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Runs before the client is built, because every launch path in the companion but
        // disconnect uses startForegroundService, which requires startForeground soon after. The
        // first text comes from the last published runtime state.
        startForeground(NOTIFICATION_ID, notification(SitoBleRuntime.state.value))
        // Three callbacks are passed in order: the state listener, the payload persister with its
        // completion callback, and the firmware OTA event sink.
        bleClient = BlePingClient(
            applicationContext,
            { state ->
                SitoBleRuntime.publish(state)
                // From API 33 on, the notification is left unchanged without POST_NOTIFICATIONS
                // permission, but the runtime state is still published.
                if (canPostNotifications(this)) {
                    getSystemService(NotificationManager::class.java)!!
                        .notify(NOTIFICATION_ID, notification(state))
                }
            },
            { payload, onPersisted ->
                serviceScope.launch {
                    // Saving, then enqueueing under the payload's event id, must both succeed
                    // before onPersisted runs. If either throws, onPersisted is never called and
                    // only an ERROR state is published.
                    try {
                        val saved = PendantMediaStore.save(applicationContext, payload)
                        PendantMediaInbox.enqueue(applicationContext, payload.eventId, saved)
                        onPersisted()
                        SitoBleRuntime.notifyInboxChanged()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Throwable) {
                        SitoBleRuntime.publish(
                            BleConnectionState(
                                BleConnectionState.Phase.ERROR,
                                "Материал получен, но не удалось сохранить его на телефоне"
                            )
                        )
                    }
                }
            },
            SitoBleRuntime::publishFirmwareOtaEvent,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Permissions are checked on every start command. If they are missing, the service stops
        // with START_NOT_STICKY so the system does not recreate it.
        if (!hasBlePermissions(this)) {
            SitoBleRuntime.publish(
                BleConnectionState(
                    BleConnectionState.Phase.ERROR,
                    "Нет разрешения на Bluetooth"
                )
            )
            stopSelf()
            return START_NOT_STICKY
        }

        // The background action is handled before the main dispatch. It resumes auto-reconnect
        // only for a bound pendant and always pauses foreground reconnect.
        if (intent?.action == ACTION_BACKGROUND) {
            if (bleClient.hasBoundPendant()) bleClient.resumeAutoReconnect()
            bleClient.pauseForegroundReconnect()
            return START_STICKY
        }

        // A null intent, which a START_STICKY restart delivers, and the null action sent by
        // resumeIfBound both fall through to the else branch.
        return when (intent?.action) {
            ACTION_CONNECT -> {
                bleClient.connectAndPing()
                START_STICKY
            }

            // Disconnect is the only teardown path here. It closes the client, removes the
            // notification, and returns START_NOT_STICKY so the service is not restarted.
            ACTION_DISCONNECT -> {
                bleClient.close()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                START_NOT_STICKY
            }

            // Forgetting the bound pendant first makes connectAndPing start without the stored
            // device.
            ACTION_RESET_AND_CONNECT -> {
                bleClient.forgetBoundPendant()
                bleClient.connectAndPing()
                START_STICKY
            }

            ACTION_OTA_PREPARE -> {
                bleClient.prepareFirmwareOta()
                START_STICKY
            }

            ACTION_OTA_HANDOFF_ACK -> {
                // A missing or blank session id is dropped silently, and the service keeps
                // running.
                intent.getStringExtra(EXTRA_OTA_SESSION).orEmpty().takeIf(String::isNotBlank)
                    ?.let(bleClient::acknowledgeFirmwareOta)
                START_STICKY
            }

            ACTION_OTA_ABORT -> {
                bleClient.abortFirmwareOta()
                START_STICKY
            }

            else -> {
                if (bleClient.hasBoundPendant()) bleClient.resumeAutoReconnect()
                START_STICKY
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The isInitialized check prevents an UninitializedPropertyAccessException in onDestroy if
        // onCreate did not finish assigning the client.
        if (::bleClient.isInitialized) bleClient.close()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        // IMPORTANCE_LOW gives the channel no sound. onCreate calls this before startForeground so
        // the channel exists when the notification is first posted.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Подключение Sito",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Приём фото и голосовых заметок с устройства Sito"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * The same NOTIFICATION_ID is reused on every state change, so each update replaces the
     * ongoing notification. setOnlyAlertOnce keeps those updates silent, and a tap brings
     * MainActivity forward with SINGLE_TOP.
     */
    private fun notification(state: BleConnectionState): Notification =
        NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sito_status)
            .setContentTitle("Sito")
            .setContentText(notificationText(state))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "sito_ble_connection"
        private const val NOTIFICATION_ID = 8701
        private const val ACTION_CONNECT = "app.sito.mobile.ble.CONNECT"
        private const val ACTION_RESET_AND_CONNECT = "app.sito.mobile.ble.RESET_AND_CONNECT"
        private const val ACTION_OTA_PREPARE = "app.sito.mobile.ble.OTA_PREPARE"
        private const val ACTION_OTA_HANDOFF_ACK = "app.sito.mobile.ble.OTA_HANDOFF_ACK"
        private const val ACTION_OTA_ABORT = "app.sito.mobile.ble.OTA_ABORT"
        private const val ACTION_DISCONNECT = "app.sito.mobile.ble.DISCONNECT"
        private const val ACTION_BACKGROUND = "app.sito.mobile.ble.BACKGROUND"
        private const val EXTRA_OTA_SESSION = "ota_session"
        private const val BLE_PREFS = "sito_ble"
        private const val BOUND_DEVICE_ADDRESS = "bound_device_address"
        private const val OTA_IN_PROGRESS = "firmware_ota_in_progress"

        // The service starts only when a non-blank bound address is stored, no OTA flag is set,
        // and permissions are granted. For example, during an OTA the flag is true, so nothing
        // starts.
        fun resumeIfBound(context: Context) {
            val preferences = context.getSharedPreferences(BLE_PREFS, Context.MODE_PRIVATE)
            if (
                !preferences.getString(BOUND_DEVICE_ADDRESS, null).isNullOrBlank() &&
                !preferences.getBoolean(OTA_IN_PROGRESS, false) &&
                hasBlePermissions(context)
            ) start(context, null)
        }

        fun connect(context: Context) {
            start(context, ACTION_CONNECT)
        }

        // This uses the same three-part guard as resumeIfBound but sends ACTION_BACKGROUND instead
        // of a null action.
        fun background(context: Context) {
            val preferences = context.getSharedPreferences(BLE_PREFS, Context.MODE_PRIVATE)
            if (
                !preferences.getString(BOUND_DEVICE_ADDRESS, null).isNullOrBlank() &&
                !preferences.getBoolean(OTA_IN_PROGRESS, false) &&
                hasBlePermissions(context)
            ) start(context, ACTION_BACKGROUND)
        }

        fun resetAndConnect(context: Context) {
            start(context, ACTION_RESET_AND_CONNECT)
        }

        fun disconnect(context: Context) {
            // Unlike the other launchers, this uses startService rather than
            // startForegroundService.
            context.startService(
                Intent(context, SitoBleService::class.java).setAction(ACTION_DISCONNECT)
            )
        }

        fun prepareFirmwareOta(context: Context) {
            start(context, ACTION_OTA_PREPARE)
        }

        fun acknowledgeFirmwareOta(context: Context, sessionId: String) {
            // This calls startForegroundService directly rather than start() because the intent
            // needs the session extra.
            ContextCompat.startForegroundService(
                context,
                Intent(context, SitoBleService::class.java)
                    .setAction(ACTION_OTA_HANDOFF_ACK)
                    .putExtra(EXTRA_OTA_SESSION, sessionId),
            )
        }

        fun abortFirmwareOta(context: Context) {
            start(context, ACTION_OTA_ABORT)
        }

        fun suspendForFirmwareOta(context: Context) {
            // The flag is written before disconnecting so that resumeIfBound and background refuse
            // to restart the service. apply() updates the in-memory preferences at once, even
            // though the disk write is asynchronous.
            context.getSharedPreferences(BLE_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(OTA_IN_PROGRESS, true).apply()
            disconnect(context)
        }

        fun resumeAfterFirmwareOta(context: Context) {
            // The flag is cleared before connecting, so later passive resumes work again.
            clearFirmwareOtaSuspension(context)
            connect(context)
        }

        fun clearFirmwareOtaSuspension(context: Context) {
            context.getSharedPreferences(BLE_PREFS, Context.MODE_PRIVATE)
                .edit().remove(OTA_IN_PROGRESS).apply()
        }

        private fun start(context: Context, action: String?) {
            val intent = Intent(context, SitoBleService::class.java).setAction(action)
            // ContextCompat picks startForegroundService on API 26 and later, which obliges
            // onCreate to call startForeground promptly.
            ContextCompat.startForegroundService(context, intent)
        }
    }
}

internal fun hasBlePermissions(context: Context): Boolean {
    // API 31 and later require both BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while older versions
    // need fine location. Every listed permission must be granted.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    return permissions.all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Before API 33 no runtime permission exists for notifications, so this returns true.
 */
internal fun canPostNotifications(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

internal fun notificationText(state: BleConnectionState): String = when (state.phase) {
    BleConnectionState.Phase.CONNECTED -> "На связи · принимаю материалы"
    BleConnectionState.Phase.CONNECTING -> "Подключаю Sito"
    BleConnectionState.Phase.SCANNING -> "Жду Sito рядом"
    // A blank detail falls back to the generic text.
    BleConnectionState.Phase.ERROR -> state.detail.takeIf(String::isNotBlank) ?: "Подключение прервано"
    BleConnectionState.Phase.IDLE -> "Готов к подключению"
}
