/*
 * Meal-recognition and barcode stand-in for Sito's tests and local runs (not part of the app),
 * called by StubBackend for /v1/analyze-capture, /analyze-meal and /lookup-barcode. No package can
 * recognise food, so this is a plain stand-in: it looks for the UTF-8 text `food:` anywhere in the
 * uploaded bytes (a JPEG comment, a PNG text chunk, a WAV or M4A tag), e.g.
 * `food: яблоко 150; хлеб 40; кофе 200 молоко=овсяное`, read up to the first control byte (end it
 * with a newline where binary bytes follow). Each entry is a name from stubs/foods.tsv, grams, and
 * optional attribute=value pairs. Known names give items and totals computed from the table with
 * high confidence; no text or an unknown name gives a low-confidence result (the app asks the user).
 * Barcodes come from stubs/products.tsv; an unknown code answers nutrition_status "missing".
 */
package stubs

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class StubMedia(val type: String, val bytes: ByteArray)

object StubRecognition {
    private class Food(val foodClass: String, val per100: List<Double>)

    private val foods by lazy { stubTable("foods.tsv").associate { it[0].lowercase() to Food(it[1], it.drop(2).map(String::toDouble)) } }
    private val products by lazy { stubTable("products.tsv").associateBy { it[0] } }
    private val marker = "food:".toByteArray()
    private val entryPattern = Regex("""^\s*(\p{L}[\p{L} -]*?)\s+(\d+(?:[.,]\d+)?)(?:\s*(?:г|g)(?!\p{L}))?((?:\s+[\p{L}_]+=[\p{L}\d_-]+)*)""")

    /** Keeps the photo and audio under the event id (for the diary's media downloads) and answers a MealAnalysis. */
    fun analyzeCapture(call: StubCall, media: MutableMap<String, StubMedia>) {
        val parts = multipart(call)
        val eventId = parts["event_id"]?.bytes?.decodeToString() ?: fail(400, "missing_event_id")
        val photo = parts["photo"]
        val audio = parts["audio"]
        if (photo == null && audio == null) fail(400, "capture_media_missing")
        photo?.let { media["$eventId/photo"] = it }
        audio?.let { media["$eventId/audio"] = it }
        val spoken = foodText(audio?.bytes)
        call.sendJson(200, analysis(foodText(photo?.bytes) ?: spoken, spoken))
    }

    fun analyzeMeal(call: StubCall) {
        val photo = multipart(call)["photo"] ?: fail(400, "missing_photo")
        call.sendJson(200, analysis(foodText(photo.bytes), null))
    }

    fun lookupBarcode(call: StubCall) {
        val barcode = call.json().string("barcode")
        if (!barcode.matches(Regex("\\d{8,14}"))) fail(400, "unsupported_barcode")
        val product = products[barcode]
        val items = product?.let {
            val grams = it[2].toDouble()
            val per100 = it.drop(3).map(String::toDouble)
            listOf(item(it[1], grams, per100, 0.99, "BARCODE", null))
        }.orEmpty()
        call.sendJson(200, result(items, if (product == null) 0.0 else 0.99,
            product?.let { "Товар: ${it[1]}" } ?: "Товара с этим кодом нет в каталоге", null,
            if (product == null) "missing" else "complete"))
    }

    private fun analysis(text: String?, transcript: String?): JsonObject {
        if (text == null) return result(emptyList(), 0.2, "На снимке не видно, что за блюдо. Уточни состав.", transcript, null)
        val items = mutableListOf<JsonObject>()
        val unknown = mutableListOf<String>()
        for (entry in text.split(';').filter { it.isNotBlank() }) {
            val match = entryPattern.find(entry)
            val name = match?.groupValues?.get(1)?.trim()?.lowercase()
            val food = name?.let(foods::get)
            if (match == null || name == null || food == null) {
                unknown += name ?: entry.trim()
                continue
            }
            val attributes = match.groupValues[3].trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            items += item(name, match.groupValues[2].replace(',', '.').toDouble(), food.per100, 0.9, "AI", buildJsonObject {
                put("food_identity_id", "food:$name")
                put("identity_key", (listOf(name) + attributes.toSortedMap().map { "${it.key}=${it.value}" }).joinToString("|"))
                put("canonical_name", name)
                put("food_class", food.foodClass)
                put("attributes", JsonObject(attributes.mapValues { JsonPrimitive(it.value) }))
                put("schema_version", 1)
                put("key_version", 1)
                put("default_policy_version", 1)
            })
        }
        val confident = items.isNotEmpty() && unknown.isEmpty()
        return result(items, if (confident) 0.9 else 0.35,
            if (confident) "Распознано: ${text.trim()}" else "Не удалось определить: ${unknown.joinToString()}. Уточни состав.",
            transcript, null)
    }

    private fun item(name: String, grams: Double, per100: List<Double>, confidence: Double, source: String, identity: JsonObject?) =
        JsonObject(buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("name", name)
            put("estimated_weight_g", grams)
            put("confidence", confidence)
            put("nutrition_per_100g", nutrients(per100))
            put("profile_source", source)
            if (identity != null) {
                put("food_identity_id", identity["food_identity_id"]!!)
                put("identity", identity)
            }
        } + nutrients(per100.map { it * grams / 100 }))

    private fun result(items: List<JsonObject>, confidence: Double, notes: String, transcript: String?, nutritionStatus: String?) = buildJsonObject {
        put("items", JsonArray(items))
        put("total", nutrients(NUTRIENTS.map { key -> items.sumOf { (it[key] as JsonPrimitive).content.toDouble() } }))
        put("confidence", confidence)
        put("notes", notes)
        put("transcript", transcript)
        put("nutrition_status", nutritionStatus)
    }

    private val NUTRIENTS = listOf("calories_kcal", "protein_g", "fat_g", "carbs_g")

    private fun nutrients(values: List<Double>) = JsonObject(NUTRIENTS.zip(values) { key, value -> key to JsonPrimitive(Math.round(value * 10) / 10.0) }.toMap())

    private fun foodText(bytes: ByteArray?): String? {
        val start = bytes?.indexOf(marker)?.takeIf { it >= 0 }?.plus(marker.size) ?: return null
        var end = start
        while (end < bytes.size && end - start < 1000 && (bytes[end].toInt() and 0xff) >= 0x20) end++
        // A byte that is no UTF-8 (a JPEG marker) ends the text too.
        return String(bytes, start, end - start, Charsets.UTF_8).substringBefore('\uFFFD').trim()
    }

    // multipart/form-data as OkHttp writes it: parts by name, with their content type.
    private fun multipart(call: StubCall): Map<String, StubMedia> {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: fail(415, "multipart_expected")
        val body = call.body
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = HashMap<String, StubMedia>()
        var start = body.indexOf(delimiter.copyOfRange(2, delimiter.size))
        while (start >= 0) {
            val headersStart = start + delimiter.size
            val headersEnd = body.indexOf("\r\n\r\n".toByteArray(), headersStart).takeIf { it >= 0 } ?: break
            val next = body.indexOf(delimiter, headersEnd).takeIf { it >= 0 } ?: break
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8)
            val name = Regex("""\bname="([^"]*)"""").find(headers)?.groupValues?.get(1)
            val type = Regex("""(?i)content-type:\s*(\S+)""").find(headers)?.groupValues?.get(1) ?: "text/plain"
            if (name != null) parts[name] = StubMedia(type, body.copyOfRange(headersEnd + 4, next))
            start = next + 2
        }
        return parts
    }
}
