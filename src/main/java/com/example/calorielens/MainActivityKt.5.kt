package com.example.calorielens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.calorielens.ble.PendantMediaPayload
import com.example.calorielens.ble.PendantMediaType
import com.example.calorielens.model.MealTotal
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val storageJson = Json {
    ignoreUnknownKeys = true
    prettyPrint = true
}

private fun mealsFile(context: Context): File = File(context.filesDir, "today-meals.json")

private suspend fun loadPendantMedia(context: Context): List<StoredPendantMedia> = withContext(Dispatchers.IO) {
    val index = pendantMediaIndexFile(context)
    if (!index.exists()) return@withContext emptyList()
    // A corrupt or unreadable index yields an empty list. Entries whose file is gone are dropped.
    runCatching {
        storageJson.decodeFromString(ListSerializer(StoredPendantMedia.serializer()), index.readText())
            .filter { pendantMediaFile(context, it).exists() }
            .sortedByDescending { it.capturedAt }
    }.getOrDefault(emptyList())
}

internal suspend fun savePendantMedia(context: Context, payload: PendantMediaPayload): List<StoredPendantMedia> = withContext(Dispatchers.IO) {
    val dir = pendantMediaDirectory(context).apply { mkdirs() }
    // With no device timestamp, the capture time falls back to the time the media arrived.
    val capturedAt = payload.capturedAtEpochMs ?: System.currentTimeMillis()
    val type = when (payload.type) {
        PendantMediaType.PHOTO -> "photo"
        PendantMediaType.AUDIO -> "audio"
    }
    val extension = if (type == "photo") "jpg" else "wav"
    val content = if (type == "photo") payload.bytes else pcmToWav(payload.bytes)
    val fileName = "$type-${payload.eventId}.$extension"
    val target = File(dir, fileName)
    // Rejects an event id that would put the file outside the capture directory; this throws
    // before anything is written.
    require(target.canonicalFile.parentFile == dir.canonicalFile) { "Invalid pendant media event id" }
    target.writeBytes(content)

    val item = StoredPendantMedia(
        id = "$type-${payload.eventId}",
        eventId = payload.eventId,
        type = type,
        fileName = fileName,
        capturedAt = capturedAt,
        sizeBytes = content.size,
    )
    // A repeated event id replaces its old index entry, and its file is overwritten above, so each
    // id appears once.
    val next = (listOf(item) + loadPendantMedia(context).filterNot { it.id == item.id })
        .sortedByDescending { it.capturedAt }
    pendantMediaIndexFile(context).writeText(storageJson.encodeToString(ListSerializer(StoredPendantMedia.serializer()), next))
    next
}

private fun pcmToWav(pcm: ByteArray): ByteArray {
    val sampleRate = 16_000
    val channels = 1
    val bitsPerSample = 16
    val byteRate = sampleRate * channels * bitsPerSample / 8
    // The canonical header is 44 bytes. For 1 s of 16 kHz mono 16-bit audio, pcm is 32000 bytes,
    // the RIFF size is 32036 and the file is 32044 bytes.
    val wav = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".toByteArray())
    wav.putInt(36 + pcm.size)
    wav.put("WAVE".toByteArray())
    wav.put("fmt ".toByteArray())
    // Fmt chunk length 16, then format 1, which marks uncompressed PCM.
    wav.putInt(16)
    wav.putShort(1)
    wav.putShort(channels.toShort())
    wav.putInt(sampleRate)
    wav.putInt(byteRate)
    // Block align: 2 bytes per sample frame.
    wav.putShort((channels * bitsPerSample / 8).toShort())
    wav.putShort(bitsPerSample.toShort())
    wav.put("data".toByteArray())
    wav.putInt(pcm.size)
    wav.put(pcm)
    return wav.array()
}

private fun pendantMediaDirectory(context: Context): File = File(context.filesDir, "pendant-captures")

private fun pendantMediaIndexFile(context: Context): File = File(pendantMediaDirectory(context), "index.json")

internal fun pendantMediaFile(context: Context, item: StoredPendantMedia): File = File(pendantMediaDirectory(context), item.fileName)

private fun Long.isToday(): Boolean {
    val zone = ZoneId.systemDefault()
    val date = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()
    return date == LocalDate.now(zone)
}

private fun nutritionAdvice(total: MealTotal, mealsCount: Int): List<String> {
    if (mealsCount == 0) return listOf("Сделай первое фото еды, и здесь появится трек за день.")
    val advice = mutableListOf<String>()
    if (total.proteinG < 60.0) advice += "Белка пока немного: в следующий прием можно добавить мясо, рыбу, яйца, творог или бобовые."
    if (total.caloriesKcal > 0.0 && total.carbsG > total.proteinG * 4) advice += "Углеводы сегодня заметно выше белка: проверь сладкие напитки, хлеб и крупные гарниры."
    if (total.fatG > 80.0) advice += "Жиров уже достаточно: дальше аккуратнее с маслом, соусами, сыром и орехами."
    if (advice.isEmpty()) advice += "Баланс дня выглядит спокойно. Продолжай подтверждать приемы пищи после фото."
    return advice
}

/**
 * 12.0 gives "12" and 12.34 gives "12.3". The decimal separator follows the default locale.
 */
private fun Double.rounded(): String = if (this % 1.0 == 0.0) toInt().toString() else String.format("%.1f", this)
private fun Double.inputText(): String = if (this == 0.0) "" else rounded()

internal fun requiredBlePermissions(): Array<String> {
    // From Android 12, scanning uses the Bluetooth permissions. Earlier versions require fine
    // location instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

internal fun hasPermission(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
