/*
 * Stand-in servers for Sito's tests and local runs; not part of the app. On 127.0.0.1 they serve
 * the backend (http://127.0.0.1:18080/calorie-lens-api, StubBackend.kt and StubRecognition.kt),
 * the update server (https://127.0.0.1:18443/calorie-lens, StubUpdates.kt) and the pendant's
 * Wi-Fi OTA endpoints (http://127.0.0.1:18081, StubUpdates.kt). Sign-in, meal recognition and the
 * pendant are plain stand-ins. Files are read relative to the project root (the working directory).
 *
 * Tests call StubServers.start() (once per JVM, whatever class loader asks); by hand it runs as
 * `java ... stubs.StubServers` (see README, "Stand-ins").
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

object StubServers {
    const val BACKEND_PORT = 18080
    const val UPDATE_PORT = 18443
    const val PENDANT_PORT = 18081
    private const val STORE_PASSWORD = "sito-stub"

    /**
     * Robolectric loads test classes once per sandbox, so the "started" mark lives in the JVM's
     * system properties, not in this object.
     */
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty("sito.stub.started") != null) return
            val loopback = InetAddress.getByName("127.0.0.1")
            serve(HttpServer.create(InetSocketAddress(loopback, BACKEND_PORT), 0), "/calorie-lens-api", StubBackend::handle)
            val tls = SSLContext.getInstance("TLS").apply {
                val keys = KeyStore.getInstance("PKCS12").apply {
                    FileInputStream("stubs/update-server.p12").use { load(it, STORE_PASSWORD.toCharArray()) }
                }
                val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                factory.init(keys, STORE_PASSWORD.toCharArray())
                init(factory.keyManagers, null, null)
            }
            val updates = HttpsServer.create(InetSocketAddress(loopback, UPDATE_PORT), 0)
            updates.httpsConfigurator = HttpsConfigurator(tls)
            serve(updates, "/calorie-lens", StubUpdates::handleUpdates)
            serve(HttpServer.create(InetSocketAddress(loopback, PENDANT_PORT), 0), "/ota", StubUpdates::handlePendant)
            System.setProperty("sito.stub.started", "true")
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Sito stand-ins: backend http://127.0.0.1:$BACKEND_PORT/calorie-lens-api, " +
            "updates https://127.0.0.1:$UPDATE_PORT/calorie-lens, pendant http://127.0.0.1:$PENDANT_PORT " +
            "(X-Sito-Token ${StubUpdates.otaToken})")
    }

    // Each server handles one exchange at a time on its own thread, so the state needs no locks.
    private fun serve(server: HttpServer, prefix: String, handler: (StubCall) -> Unit) {
        server.createContext(prefix) { exchange ->
            val call = StubCall(exchange, prefix)
            try {
                handler(call)
            } catch (error: StubError) {
                call.error(error.status, error.code)
            } catch (error: Exception) {
                call.error(500, "internal_error")
            } finally {
                exchange.close()
            }
        }
        server.start()
    }
}

/** Answered as `{"error":"<code>"}` with the status. */
class StubError(val status: Int, val code: String) : Exception(code)

fun fail(status: Int, code: String): Nothing = throw StubError(status, code)

/** One request: method, decoded path segments after the server's prefix, query, headers, body. */
class StubCall(private val exchange: HttpExchange, prefix: String) {
    val method: String = exchange.requestMethod
    val path: List<String> = exchange.requestURI.rawPath.removePrefix(prefix).split('/')
        .filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
    val input: InputStream get() = exchange.requestBody
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val host: String get() = header("Host") ?: "127.0.0.1"

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** True when the method matches and the path matches the pattern, `*` standing for one segment. */
    fun route(method: String, pattern: String): Boolean {
        val parts = pattern.split('/')
        return this.method == method && parts.size == path.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
    }

    fun json(): JsonObject = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }
        .getOrElse { fail(400, "invalid_json") }

    fun send(status: Int, bytes: ByteArray = ByteArray(0), type: String = "application/json; charset=utf-8") {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun sendJson(status: Int, value: JsonElement) = send(status, value.toString().toByteArray())

    fun error(status: Int, code: String) = sendJson(status, JsonObject(mapOf("error" to JsonPrimitive(code))))
}

/** The string value, or null for anything else (JsonNull included). */
fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.string(key: String): String = this[key].text() ?: fail(400, "missing_$key")

fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: fail(400, "missing_$key")

fun JsonObject.number(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: fail(400, "missing_$key")

fun JsonObject.list(key: String): JsonArray = this[key] as? JsonArray ?: fail(400, "missing_$key")

/** Reads a tab-separated table from stubs/, skipping `#` comment lines. */
fun stubTable(name: String): List<List<String>> =
    File("stubs", name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

/** Index of [needle] in [haystack] from [from], or -1. */
fun ByteArray.indexOf(needle: ByteArray, from: Int = 0): Int {
    outer@ for (start in from..size - needle.size) {
        for (offset in needle.indices) if (this[start + offset] != needle[offset]) continue@outer
        return start
    }
    return -1
}
