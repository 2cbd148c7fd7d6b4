@file:JvmName("SitoBleServiceKt")

package com.example.calorielens.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * From API 31, scanning and connecting need their own runtime permissions. Earlier versions gate
 * BLE scanning on fine location. Every listed permission must be granted.
 */
internal fun hasBlePermissions(context: Context): Boolean {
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
 * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that this is always true.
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
