package com.example.calorielens.update

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Keeps the OTA session, with its Wi-Fi password and token, in the app's private no-backup
 * storage beside the state file, which leaves them out. A missing or unreadable file loads as null.
 */
internal class FirmwareOtaSessionStore(context: Context, private val json: Json) {
    private val file = File(context.noBackupFilesDir, "firmware-update/session.json")

    fun save(session: FirmwareOtaSession) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(FirmwareOtaSession.serializer(), session))
    }

    fun load(): FirmwareOtaSession? =
        runCatching { json.decodeFromString(FirmwareOtaSession.serializer(), file.readText()) }.getOrNull()

    fun clear() {
        file.delete()
    }
}
