package com.example.calorielens.account

import android.content.Context
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the account session, the Telegram login in progress and this install's device id in
 * app-private preferences. The device id is made once and survives logout.
 */
internal class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("sito_account", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    fun load(): AccountSession? = read(KEY_SESSION, AccountSession.serializer())

    fun save(session: AccountSession) {
        preferences.edit().putString(KEY_SESSION, json.encodeToString(AccountSession.serializer(), session)).commit()
    }

    fun clear() {
        preferences.edit().remove(KEY_SESSION).commit()
    }

    fun deviceId(): String = preferences.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).commit() }

    fun loadPendingLogin(): PendingTelegramLogin? = read(KEY_PENDING_LOGIN, PendingTelegramLogin.serializer())

    fun savePendingLogin(login: PendingTelegramLogin) {
        preferences.edit().putString(KEY_PENDING_LOGIN, json.encodeToString(PendingTelegramLogin.serializer(), login)).commit()
    }

    fun clearPendingLogin() {
        preferences.edit().remove(KEY_PENDING_LOGIN).commit()
    }

    // A value that no longer decodes reads as absent.
    private fun <T> read(key: String, serializer: KSerializer<T>): T? =
        preferences.getString(key, null)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    private companion object {
        const val KEY_SESSION = "session"
        const val KEY_PENDING_LOGIN = "pending_telegram_login"
        const val KEY_DEVICE_ID = "device_id"
    }
}
