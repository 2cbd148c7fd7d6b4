/*
 * Backend stand-in for Sito's tests and local runs (not part of the app), served by StubServers
 * under http://127.0.0.1:18080/calorie-lens-api: accounts, diary, preferences, habits, analytics,
 * bug reports and capture media, kept in memory per user. Telegram sign-in is a plain stand-in:
 * `start` hands out an authorization URL on this server, and `complete` answers pending (202) until
 * that URL has been opened with a GET (query `telegram_id`, `name`, or `deny=1` to refuse).
 * Access tokens live `sito.stub.accessTokenSeconds` seconds (a system property, default 900);
 * `sito.stub.offline=true` fails every call. Received analytics and bug reports are read back by GET.
 * Meal recognition and barcodes are in StubRecognition.kt.
 */
package stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object StubBackend {
    private class Meal(val revision: Int, val payload: JsonElement)

    private class User(val id: String, var displayName: String?) {
        var consent: JsonObject? = null
        var writerDeviceId: String? = null
        var diaryDeviceId = ""
        var writerEpoch = 0L
        var meals = LinkedHashMap<String, Meal>()
        val appliedOperations = HashSet<String>()
        val media = HashMap<String, StubMedia>()
        var preferencesRevision = 0L
        var goalProfile: JsonElement = JsonNull
        var preferencesUpdatedAt: String? = null
        var learningEnabled = true
        val overrides = LinkedHashMap<Pair<String, String>, Pair<String, String>>()
        val suppressions = LinkedHashSet<Pair<String, String>>()
        val analyticsEvents = LinkedHashMap<String, JsonObject>()
        val bugReports = LinkedHashMap<String, Pair<String, JsonObject>>()
    }

    private class Session(val user: User, val refreshToken: String, val refreshExpiresAt: Instant) {
        var accessToken = ""
        var accessExpiresAt: Instant = Instant.EPOCH
    }

    private class Challenge(val id: String, val pollToken: String, val expiresAt: Instant) {
        var opened = false
        var denied = false
        var telegramId = "1"
        var name: String? = null
    }

    private val users = HashMap<String, User>()
    private val sessions = ArrayList<Session>()
    // An access token stays valid until it expires, even after a refresh handed out a newer one.
    private val accessTokens = HashMap<String, Pair<Session, Instant>>()
    private val challenges = HashMap<String, Challenge>()
    private val random = SecureRandom()

    fun handle(call: StubCall) {
        // The system property sito.stub.offline=true plays a backend out of reach: every call fails.
        if (System.getProperty("sito.stub.offline") == "true") fail(503, "backend_unavailable")
        when {
            call.route("POST", "v1/auth/telegram/start") -> {
                call.json().string("device_id")
                val challenge = Challenge(UUID.randomUUID().toString(), newToken(), Instant.now().plusSeconds(600))
                challenges[challenge.id] = challenge
                call.sendJson(200, buildJsonObject {
                    put("challenge_id", challenge.id)
                    put("authorization_url", "http://${call.host}/calorie-lens-api/v1/auth/telegram/authorize/${challenge.id}")
                    put("poll_token", challenge.pollToken)
                    put("expires_at", challenge.expiresAt.toString())
                })
            }
            call.route("GET", "v1/auth/telegram/authorize/*") -> {
                val challenge = challenges[call.path[4]]?.takeIf { it.expiresAt.isAfter(Instant.now()) }
                    ?: return call.send(410, "Ссылка для входа устарела".toByteArray(), "text/plain; charset=utf-8")
                challenge.opened = true
                challenge.denied = call.query["deny"] == "1"
                challenge.telegramId = call.query["telegram_id"] ?: challenge.telegramId
                challenge.name = call.query["name"]
                val answer = if (challenge.denied) "Вход в Sito отклонён" else "Вход в Sito подтверждён"
                call.send(200, "$answer, вернитесь в приложение".toByteArray(), "text/plain; charset=utf-8")
            }
            call.route("POST", "v1/auth/telegram/complete") -> {
                val body = call.json()
                val challenge = challenges[body.string("challenge_id")]
                    ?.takeIf { it.pollToken == body.string("poll_token") } ?: fail(401, "invalid_challenge")
                when {
                    !challenge.expiresAt.isAfter(Instant.now()) -> fail(410, "telegram_challenge_expired")
                    !challenge.opened -> call.sendJson(202, buildJsonObject { put("status", "pending") })
                    challenge.denied -> {
                        challenges.remove(challenge.id)
                        fail(403, "telegram_access_denied")
                    }
                    else -> {
                        challenges.remove(challenge.id)
                        val user = users.getOrPut("telegram-${challenge.telegramId}") { User("telegram-${challenge.telegramId}", challenge.name) }
                        call.sendJson(200, authorized(user))
                    }
                }
            }
            call.route("POST", "v1/auth/test") -> {
                val body = call.json()
                if (body.string("client") != (System.getProperty("sito.stub.testAuthClient") ?: "<test-auth-secret>")) {
                    fail(403, "test_auth_rejected")
                }
                // One test user per device, so each fresh install starts with an empty account.
                val id = "test-${body.string("device_id")}"
                call.sendJson(200, authorized(users.getOrPut(id) { User(id, null) }))
            }
            call.route("POST", "v1/auth/refresh") -> {
                val token = call.json().string("refresh_token")
                val session = sessions.firstOrNull { it.refreshToken == token && it.refreshExpiresAt.isAfter(Instant.now()) }
                    ?: fail(401, "invalid_refresh_token")
                call.sendJson(200, sessionJson(renew(session)))
            }
            else -> handleSignedIn(call, currentSession(call))
        }
    }

    private fun handleSignedIn(call: StubCall, session: Session) {
        val user = session.user
        when {
            call.route("POST", "v1/auth/logout") -> {
                val allDevices = call.json().flag("all_devices")
                sessions.removeAll { it === session || (allDevices && it.user === user) }
                call.send(204)
            }
            call.route("PATCH", "v1/me") -> {
                user.displayName = call.json()["display_name"].text()
                call.sendJson(200, buildJsonObject { put("user", userJson(user)) })
            }
            call.route("DELETE", "v1/me") -> {
                users.remove(user.id)
                sessions.removeAll { it.user === user }
                call.send(204)
            }
            call.route("GET", "v1/data-consents/recognition-ml") ->
                call.sendJson(200, user.consent ?: fail(404, "ml_data_consent_not_found"))
            call.route("PUT", "v1/data-consents/recognition-ml") -> {
                val body = call.json()
                user.consent = buildJsonObject {
                    put("consent_version", body.string("consent_version"))
                    put("future_materials", body.flag("future_materials"))
                    put("existing_materials", body.flag("existing_materials"))
                    put("granted_at", Instant.now().toString())
                    put("source", "app")
                    put("review_required", false)
                    put("consent_event_id", UUID.randomUUID().toString())
                }
                call.sendJson(200, user.consent!!)
            }
            call.route("POST", "v1/diary/device/claim") -> claimWriter(call, user)
            call.route("GET", "v1/diary/snapshot") -> call.sendJson(200, buildJsonObject {
                put("meals", JsonArray(user.meals.map { (id, meal) ->
                    buildJsonObject {
                        put("meal_id", id)
                        put("meal_revision", meal.revision)
                        put("payload", meal.payload)
                    }
                }))
            })
            call.route("POST", "v1/diary/operations") -> appendOperations(call, user)
            call.route("GET", "v1/diary/media/*/*") -> {
                val eventId = call.path[3]
                // Only media that a meal of this diary still refers to is handed out.
                val referenced = user.meals.values.any { meal ->
                    val record = meal.payload as? JsonObject
                    (record?.get("eventId").text() ?: record?.get("id").text()) == eventId
                }
                val media = user.media["$eventId/${call.path[4]}"]?.takeIf { referenced } ?: fail(404, "media_not_found")
                call.send(200, media.bytes, media.type)
            }
            call.route("GET", "v1/preferences") -> call.sendJson(200, preferencesJson(user))
            call.route("PUT", "v1/preferences") -> {
                val body = call.json()
                if (body.number("base_revision") != user.preferencesRevision) fail(409, "preferences_revision_conflict")
                user.goalProfile = body["goal_profile"] ?: JsonNull
                user.preferencesRevision++
                user.preferencesUpdatedAt = Instant.now().toString()
                call.sendJson(200, preferencesJson(user))
            }
            call.route("GET", "v1/habits") -> call.sendJson(200, habitProfile(user))
            call.route("PATCH", "v1/habits/settings") -> {
                user.learningEnabled = call.json().flag("learning_enabled")
                call.sendJson(200, buildJsonObject { put("learning_enabled", user.learningEnabled) })
            }
            call.route("PUT", "v1/habits/overrides") -> {
                val body = call.json()
                val key = body.string("food_identity_id") to body.string("attribute")
                val id = user.overrides[key]?.first ?: "override-${UUID.randomUUID()}"
                user.overrides[key] = id to body.string("value")
                call.sendJson(200, buildJsonObject { put("id", id) })
            }
            call.route("DELETE", "v1/habits/overrides/*") -> {
                val key = user.overrides.entries.firstOrNull { it.value.first == call.path[3] }?.key
                    ?: fail(404, "override_not_found")
                user.overrides.remove(key)
                call.send(204)
            }
            call.route("PUT", "v1/habits/suppressions") -> {
                val body = call.json()
                val key = body.string("food_identity_id") to body.string("attribute")
                val suppressed = body.flag("suppressed")
                if (suppressed) user.suppressions += key else user.suppressions -= key
                call.sendJson(200, buildJsonObject { put("suppressed", suppressed) })
            }
            call.route("POST", "v1/analytics/events") -> {
                val events = call.json().list("events").map { it as? JsonObject ?: fail(422, "invalid_event") }
                if (events.size > 100) fail(413, "too_many_events")
                val ids = events.map { event ->
                    if (event["event_name"] == null || event["event_time"] == null) fail(422, "invalid_event")
                    event.string("event_id")
                }
                events.forEach { user.analyticsEvents[it.string("event_id")] = it }
                call.sendJson(200, buildJsonObject { put("accepted_event_ids", JsonArray(ids.map(::JsonPrimitive))) })
            }
            call.route("POST", "v1/bug-reports") -> submitBugReport(call, user)
            // What the app has delivered, read back by tests and by hand.
            call.route("GET", "v1/analytics/events") ->
                call.sendJson(200, buildJsonObject { put("events", JsonArray(user.analyticsEvents.values.toList())) })
            call.route("GET", "v1/bug-reports") ->
                call.sendJson(200, buildJsonObject { put("reports", JsonArray(user.bugReports.values.map { it.second })) })
            call.route("POST", "v1/analyze-capture") -> StubRecognition.analyzeCapture(call, user.media)
            call.route("POST", "analyze-meal") -> StubRecognition.analyzeMeal(call)
            call.route("POST", "lookup-barcode") -> StubRecognition.lookupBarcode(call)
            else -> fail(404, "not_found")
        }
    }

    private fun currentSession(call: StubCall): Session {
        val token = call.header("Authorization")?.removePrefix("Bearer ") ?: fail(401, "missing_access_token")
        val (session, expiresAt) = accessTokens[token]?.takeIf { it.first in sessions } ?: fail(401, "invalid_access_token")
        if (!expiresAt.isAfter(Instant.now())) fail(401, "access_token_expired")
        return session
    }

    private fun newToken(): String = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    private fun renew(session: Session): Session {
        session.accessToken = newToken()
        session.accessExpiresAt = Instant.now().plusSeconds(System.getProperty("sito.stub.accessTokenSeconds")?.toLong() ?: 900)
        accessTokens[session.accessToken] = session to session.accessExpiresAt
        return session
    }

    private fun authorized(user: User): JsonObject {
        val session = renew(Session(user, newToken(), Instant.now().plusSeconds(30L * 24 * 3600)))
        sessions += session
        return buildJsonObject {
            put("status", "authorized")
            put("session", sessionJson(session))
        }
    }

    private fun sessionJson(session: Session) = buildJsonObject {
        put("token_type", "Bearer")
        put("access_token", session.accessToken)
        put("access_expires_at", session.accessExpiresAt.toString())
        put("refresh_token", session.refreshToken)
        put("refresh_expires_at", session.refreshExpiresAt.toString())
        put("user", userJson(session.user))
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("display_name", user.displayName)
    }

    // The same device keeps its epoch; another one takes over only with allow_transfer, under a
    // new epoch that makes the old writer stale.
    private fun claimWriter(call: StubCall, user: User) {
        val body = call.json()
        val device = body.string("client_device_id")
        if (user.writerDeviceId != device) {
            if (user.writerDeviceId != null && !body.flag("allow_transfer")) fail(409, "diary_writer_transfer_required")
            user.writerDeviceId = device
            user.diaryDeviceId = "diary-device-${UUID.randomUUID()}"
            user.writerEpoch++
        }
        call.sendJson(200, buildJsonObject {
            put("diary_device_id", user.diaryDeviceId)
            put("client_device_id", device)
            put("writer_epoch", user.writerEpoch)
        })
    }

    // A batch applies whole or not at all. A create starts a meal at revision 1, and a create sent
    // again replaces a meal still at revision 1; an update or delete must carry a revision above
    // the stored one (the app's queue may skip numbers). A resent operation id is acknowledged
    // again without being applied twice.
    private fun appendOperations(call: StubCall, user: User) {
        val body = call.json()
        if (body.string("client_device_id") != user.writerDeviceId || body.number("writer_epoch") != user.writerEpoch) {
            fail(409, "stale_diary_writer")
        }
        val meals = LinkedHashMap(user.meals)
        val accepted = mutableListOf<String>()
        for (element in body.list("operations")) {
            val operation = element as? JsonObject ?: fail(400, "invalid_operation")
            val operationId = operation.string("operation_id")
            if (operationId !in user.appliedOperations && operationId !in accepted) {
                val mealId = operation.string("meal_id")
                val revision = operation.number("meal_revision").toInt()
                val stored = meals[mealId]
                when (operation.string("operation")) {
                    "create" -> if ((stored != null && stored.revision != 1) || revision != 1) fail(409, "diary_revision_conflict")
                    "update", "delete" -> if (stored == null || revision <= stored.revision) fail(409, "diary_revision_conflict")
                    else -> fail(422, "unknown_diary_operation")
                }
                if (operation.string("operation") == "delete") meals.remove(mealId)
                else meals[mealId] = Meal(revision, operation["payload"] ?: fail(400, "missing_payload"))
            }
            accepted += operationId
        }
        user.meals = meals
        user.appliedOperations += accepted
        call.sendJson(200, buildJsonObject { put("accepted_operation_ids", JsonArray(accepted.map(::JsonPrimitive))) })
    }

    private fun preferencesJson(user: User) = buildJsonObject {
        put("revision", user.preferencesRevision)
        put("goal_profile", user.goalProfile)
        put("updated_at", user.preferencesUpdatedAt)
    }

    // Habits come from the diary: each recognised item's identity attributes are observations;
    // the most frequent value of a food's attribute is learned unless overridden or suppressed.
    private fun habitProfile(user: User): JsonObject {
        val items = user.meals.values.flatMap { meal ->
            (((meal.payload as? JsonObject)?.get("analysis") as? JsonObject)?.get("items") as? JsonArray).orEmpty()
        }.filterIsInstance<JsonObject>()
        val products = HashMap<String, String>()
        val observed = LinkedHashMap<Pair<String, String>, MutableList<String>>()
        for (item in items) {
            val food = item["food_identity_id"].text() ?: continue
            products[food] = item["name"].text() ?: food
            ((item["identity"] as? JsonObject)?.get("attributes") as? JsonObject)?.forEach { (attribute, value) ->
                value.text()?.let { observed.getOrPut(food to attribute) { mutableListOf() } += it }
            }
        }
        fun preference(id: String, key: Pair<String, String>, value: String, support: Int = 0, conflicts: Int = 0, mature: Boolean = true) = buildJsonObject {
            put("id", id)
            put("food_identity_id", key.first)
            put("product", products[key.first] ?: key.first)
            put("attribute", key.second)
            put("value", value)
            put("allowed_values", JsonArray((observed[key].orEmpty() + value).filter { it.isNotEmpty() }.distinct().map(::JsonPrimitive)))
            put("mature", mature)
            put("support_count", support)
            put("conflicting_count", conflicts)
        }
        fun mostFrequent(key: Pair<String, String>) = observed[key]?.groupingBy { it }?.eachCount()?.maxByOrNull { it.value }
        return buildJsonObject {
            put("learning_enabled", user.learningEnabled)
            put("explicit", JsonArray(user.overrides.map { (key, override) -> preference(override.first, key, override.second) }))
            put("learned", JsonArray(if (!user.learningEnabled) emptyList() else observed.keys
                .filter { it !in user.overrides && it !in user.suppressions }
                .map { key ->
                    val top = mostFrequent(key)!!
                    preference("learned:${key.first}:${key.second}", key, top.key, top.value, observed.getValue(key).size - top.value, top.value >= 3)
                }))
            put("suppressed", JsonArray(user.suppressions.map { key ->
                preference("suppressed:${key.first}:${key.second}", key, mostFrequent(key)?.key.orEmpty())
            }))
            put("frequent_products", JsonArray(items.mapNotNull { it["name"].text() }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(10)
                .map { buildJsonObject { put("product", it.key); put("count", it.value) } }))
        }
    }

    // A report is kept once per client_report_id; sending it again answers the first id as a duplicate.
    private fun submitBugReport(call: StubCall, user: User) {
        val body = call.json()
        val clientId = body.string("client_report_id")
        val existing = user.bugReports[clientId]
        if (existing == null) {
            if (body.string("description").trim().length !in 3..4000 || body.string("screen").length > 80) fail(422, "invalid_bug_report")
            val screenshot = runCatching { Base64.getDecoder().decode(body.string("screenshot_base64")) }
                .getOrElse { fail(400, "invalid_screenshot") }
            if (screenshot.size > 5 * 1024 * 1024) fail(413, "screenshot_too_large")
            user.bugReports[clientId] = "bug-${UUID.randomUUID()}" to body
        }
        call.sendJson(200, buildJsonObject {
            put("id", user.bugReports.getValue(clientId).first)
            put("status", "received")
            put("duplicate", existing != null)
        })
    }
}
