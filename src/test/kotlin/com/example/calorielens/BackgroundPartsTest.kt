/*
 * Robolectric tests that run the whole MainActivity and check how the UI meets the BLE service,
 * the pendant media inbox, the firmware and app update flows, bug reports and analytics. They act
 * on the app from outside in three ways: publishing states straight into SitoBleRuntime, reading
 * started services and activities off Robolectric shadows, and querying the backend and pendant
 * stubs over HTTP. startedActions drains the started-service queue into a list that lasts for the
 * whole test, so earlier actions stay available for order checks. After each test the runtime is
 * published back to Idle, so the next test does not begin from a state published here.
 */
package com.example.calorielens

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.account.AccountSessionManager
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.ble.FirmwareOtaBleEvent
import com.example.calorielens.ble.PendantDiagnostics
import com.example.calorielens.ble.PendantMediaPayload
import com.example.calorielens.ble.PendantMediaType
import com.example.calorielens.ble.SitoBleRuntime
import com.example.calorielens.ble.SitoBleService
import com.example.calorielens.capture.PendantMediaInbox
import com.example.calorielens.capture.PendantMediaStore
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.update.FirmwareOtaSession
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.StubUpdates

/** The pendant link, its media, the updates, bug reports and analytics, as the running app joins them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class BackgroundPartsTest {
    @get:Rule(order = 0) val fresh = FreshAppStatics()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This list accumulates across calls within one test; JUnit creates a new instance of the
     * class for each test.
     */
    private val started = mutableListOf<String?>()

    @After
    fun idlePendant() = SitoBleRuntime.publish(BleConnectionState.Idle)

    /** The actions of the services the app has started so far. */
    private fun startedActions(): List<String?> {
        // nextStartedService removes each intent it returns, so the loop empties the queue and
        // stops at null. Actions collected earlier stay in started.
        while (true) started += (shadowOf(app).nextStartedService ?: break).action
        return started
    }

    /**
     * Builds a connected state whose firmware name follows the code: for example, 3 gives "0.3.0".
     * Battery is fixed at 87% and the OTA protocol at 1.
     */
    private fun connected(firmwareCode: Int) = BleConnectionState(
        BleConnectionState.Phase.CONNECTED,
        diagnostics = PendantDiagnostics(firmware = "0.$firmwareCode.0", firmwareCode = firmwareCode, otaProtocol = 1, batteryPercent = 87),
    )

    private fun get(url: String, header: Pair<String, String>): JsonObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty(header.first, header.second)
        // The whole body is decoded as UTF-8 and must be a JSON object. An HTTP error status makes
        // inputStream throw, which fails the test.
        return Json.parseToJsonElement(connection.inputStream.readBytes().decodeToString()).jsonObject
    }

    /** What the backend stand-in holds for the signed-in user. */
    private fun backend(path: String) =
        get("${BuildConfig.BACKEND_BASE_URL}/$path", "Authorization" to "Bearer ${runBlocking { AccountSessionManager(app).accessToken() }}")

    @Test
    fun deviceScreenConnectsDisconnectsAndForgetsThePendantThroughTheService() {
        rule.signInForTest()
        rule.tap("не подключён")
        rule.tap("Подключить Sito")
        // Android asks for Bluetooth and notifications first.
        val request = shadowOf(rule.activity).lastRequestedPermission
        // The order of the three permissions is checked, not only their presence.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toList(),
        )
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        rule.runOnUiThread {
            // The grant is fed back by calling onRequestPermissionsResult on the UI thread with
            // three GRANTED codes, one for each requested permission.
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        }
        rule.waitFor("No connect") { "app.sito.mobile.ble.CONNECT" in startedActions() }
        // The service goes to the foreground with its status notification, which opens the app;
        // then BlePingClient, whose blank literals stay blank, cannot be built.
        val service = Robolectric.buildService(SitoBleService::class.java, Intent(app, SitoBleService::class.java).setAction("app.sito.mobile.ble.CONNECT"))
        assertThrows(LinkageError::class.java) { service.create() }
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Готов к подключению", shadowOf(notification).contentText)
        // The notification's tap target is checked through the intent saved in its PendingIntent.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // What the link publishes is what the device screen shows.
        SitoBleRuntime.publish(connected(firmwareCode = 3))
        rule.waitForText("87%")
        rule.tap("Отключить Sito")
        rule.tap("Искать другой Sito")
        rule.waitFor("No reset") { "app.sito.mobile.ble.RESET_AND_CONNECT" in startedActions() }
        // The last two actions must be disconnect followed by reset-and-connect, in that order.
        assertEquals(listOf("app.sito.mobile.ble.DISCONNECT", "app.sito.mobile.ble.RESET_AND_CONNECT"), startedActions().takeLast(2))
    }

    @Test
    fun pendantPhotoAndTheVoiceNoteAfterItBecomeOneAnalysedMeal() {
        rule.signInForTest()
        // Each item takes the same path as received pendant media: it is saved to
        // PendantMediaStore, enqueued under event id ev-7, and then the inbox change is signalled.
        // Both items share ev-7, and the test expects a single meal from them.
        fun receive(type: PendantMediaType, food: String) = runBlocking {
            val saved = PendantMediaStore.save(app, PendantMediaPayload(type, 1, "ev-7", System.currentTimeMillis(), "food: $food\n".toByteArray()))
            PendantMediaInbox.enqueue(app, "ev-7", saved)
            SitoBleRuntime.notifyInboxChanged()
        }
        receive(PendantMediaType.PHOTO, "яблоко 150")
        // With only the photo received, the single record must wait as QUEUED; the voice note then
        // has to move it to READY.
        rule.waitFor("Photo not waiting for its voice note") { rule.sito().state.value.store.records.singleOrNull()?.status == MealStatus.QUEUED }
        receive(PendantMediaType.AUDIO, "хлеб 40")
        rule.waitFor("No analysed meal") { rule.sito().state.value.store.records.singleOrNull()?.status == MealStatus.READY }
        val meal = rule.sito().state.value.store.records.single()
        assertEquals(MealSource.PENDANT_PHOTO_AUDIO, meal.source)
        // The analysis holds only the photo's food name, while the voice note's text becomes the
        // transcript.
        assertEquals(listOf("яблоко"), meal.analysis!!.items.map { it.name })
        assertEquals("хлеб 40", meal.media.transcript)
        // Once the meal is made, nothing may be left pending in the inbox.
        assertTrue(runBlocking { PendantMediaInbox.pending(app) }.isEmpty())
    }

    @Test
    fun firmwareIsCheckedDownloadedHandedOffAndItsUploadResumedAfterARestart() {
        rule.signInForTest()
        rule.tap("не подключён")
        SitoBleRuntime.publish(connected(firmwareCode = 3))
        rule.tap("Проверить прошивку Sito")
        rule.tap("Установить Sito 0.4.0")
        rule.waitFor("No hand-off asked") { "app.sito.mobile.ble.OTA_PREPARE" in startedActions() }
        // The pendant offers its Wi-Fi session over BLE; the app keeps it and acknowledges.
        val session = FirmwareOtaSession("ota-1", "Sito-OTA", "sito-pass", StubUpdates.otaToken, 0, System.currentTimeMillis() + 600_000)
        SitoBleRuntime.publishFirmwareOtaEvent(FirmwareOtaBleEvent.Ready(session))
        rule.waitFor("No acknowledgement") { "app.sito.mobile.ble.OTA_HANDOFF_ACK" in startedActions() }
        // Recreating the activity tests that the kept OTA session can still be resumed from the
        // device screen.
        rule.activityRule.scenario.recreate()
        rule.tap("рядом, ловит момент")
        rule.tap("Продолжить обновление Sito")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        rule.waitFor("No Wi-Fi asked") { connectivity.networkCallbacks.isNotEmpty() }
        // Wi-Fi availability is simulated by calling the single registered network callback with a
        // shadow network.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        rule.waitForText("Sito перезапускается…")
        // The pendant stub must report firmware code 4 once the upload is done; the request
        // carries the OTA token header.
        val status = get("${System.getProperty("sito.pendantBaseUrl")}/ota/status", "X-Sito-Token" to StubUpdates.otaToken)
        assertEquals(4, status.getValue("firmware_code").jsonPrimitive.int)
        // Publishing code 4 is what lets the screen report the update as finished.
        SitoBleRuntime.publish(connected(firmwareCode = 4))
        rule.waitForText("Sito 0.4.0 обновлён")
    }

    @Test
    fun appUpdateIsDownloadedAndHandedToTheSystemInstallerOnceInstallsAreAllowed() {
        rule.signInForTest()
        rule.tap("не подключён")
        rule.tap("Проверить обновление приложения")
        rule.tap("Разрешить установку обновления")
        rule.waitFor("No settings") { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // The first tap, while installs are not yet allowed, must open the system screen for
        // unknown app sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rule.activity).nextStartedActivity.action)
        // Allowing installs on the package manager shadow makes the second tap go to the installer
        // instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.tap("Разрешить установку обновления")
        rule.waitFor("No installer") { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val installer = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://app.sito.mobile.fileprovider/updates/Sito-46.apk", installer.data.toString())
        // The APK is handed over as a content URI from the file provider with read permission
        // granted, not as a file path.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        rule.waitForText("Установить Sito 0.8.8")
        // Once 0.8.8 is installed, the same release is no longer offered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // Setting the installed version to 46 and "0.8.8" makes the offered release equal to
            // the installed one, so the next check finds nothing newer.
            longVersionCode = 46
            versionName = "0.8.8"
        }
        rule.tap("Установить Sito 0.8.8")
        rule.waitForText("Sito 0.8.8 — обновлений пока нет.")
    }

    @Test
    fun bugReportIsSentAndOneMadeOfflineIsQueuedUntilTheAppIsBack() {
        rule.signInForTest()
        fun report(description: String) {
            rule.onNodeWithContentDescription("Сообщить о баге").performClick()
            rule.type("Описание", description)
            rule.tap("Отправить")
            rule.waitForNoText("Опишите, что пошло не так")
        }
        // Reads back the descriptions the backend holds, in the order it lists them.
        fun received() = backend("v1/bug-reports").getValue("reports").jsonArray.map { it.jsonObject.getValue("description").jsonPrimitive.content }
        report("Экран завис")
        assertEquals(listOf("Экран завис"), received())
        // sito.stub.offline makes this report fail to send. It is cleared in finally, so the steps
        // after it run online.
        System.setProperty("sito.stub.offline", "true")
        try {
            report("Кнопка не нажимается")
        } finally {
            System.clearProperty("sito.stub.offline")
        }
        // Right after that, the backend still holds only the first report, so the second one
        // stayed on the phone.
        assertEquals(listOf("Экран завис"), received())
        rule.activityRule.scenario.recreate()
        // After the activity is recreated, the queued report must reach the backend; the test
        // waits until two reports are stored.
        rule.waitFor("Queued report not sent") { received().size == 2 }
    }

    @Test
    fun analyticsEventsReachTheBackend() {
        rule.signInForTest()
        // Signing in alone must produce app_session_started; the test polls the backend's event
        // list until the event shows up.
        rule.waitFor("No session event delivered") {
            "app_session_started" in backend("v1/analytics/events").getValue("events").jsonArray.map { it.jsonObject.getValue("event_name").jsonPrimitive.content }
        }
    }
}
