package com.example.calorielens

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import stubs.StubServers

/** The app as a user has it: MainActivity under Robolectric, the stand-ins from stubs/ running. */
internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Statics that outlive a Robolectric test hold the first test's app: lifecycle's view-model factory
 * (with its Application) and FileProvider's paths (with its files folder). They are dropped before
 * each test, so the app runs in that test's app. Ordered before the app's rule.
 */
class FreshAppStatics : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
            isAccessible = true
            set(null, null)
        }
        FileProvider::class.java.getDeclaredField("sCache").run {
            isAccessible = true
            (get(null) as MutableMap<*, *>).clear()
        }
    }
}

/** Waits until [done]; a timeout tells what the screen showed. */
internal fun AppRule.waitFor(what: String, done: () -> Boolean) = try {
    waitUntil(20_000, done)
} catch (timeout: ComposeTimeoutException) {
    throw AssertionError("$what; the screen shows ${screenTexts()}", timeout)
}

internal fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitFor("No \"$text\"") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun AppRule.waitForNoText(text: String, substring: Boolean = false) =
    waitFor("Still \"$text\"") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Taps the first node that shows [text], once it is there. */
internal fun AppRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodesWithText(text, substring).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

/** Types [value] into the field labelled [label]. */
internal fun AppRule.type(label: String, value: String) {
    waitForText(label)
    onAllNodesWithText(label).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(value)
}

/** Taps the first button that shows only its glyph: the "+" of the bottom bar, the record button. */
internal fun AppRule.tapUnlabelled() {
    waitForIdle()
    onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).onFirst().performClick()
}

/** Every text the screen shows now, in order. */
internal fun AppRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Signs in from the gate with the test sign-in, as the development build offers it. */
internal fun AppRule.signInForTest() {
    StubServers.start()
    tap("Тестовый вход")
    waitForText("Твоя лента")
}

/** Answers the activity's newest request (camera, photo picker) as Android does, after [prepare]. */
internal fun AppRule.answerRequest(data: Intent? = null, prepare: (Intent) -> Unit = {}) {
    waitFor("No request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult
    prepare(request.intent)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
}

/** The camera's answer: the shot, holding the stand-in's `food:` text, written where the app asked. */
internal fun AppRule.takePhoto(food: String?) = answerRequest { request ->
    val target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    captureFile(activity.application, "shot.jpg", food).copyTo(File(activity.filesDir, "sito/media/${target.lastPathSegment}"), overwrite = true)
}

/** The microphone: a recording holds the stand-in's `food:` text for what [heard] says. */
@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(byteArrayOf(0) + "food: $heard\n".toByteArray())
    }

    companion object {
        var heard = ""
    }
}

/** A manual meal of one catalog product, from the "+" sheet, of its usual amount or [amount]. */
internal fun AppRule.addManualMeal(product: String, amount: String? = null) {
    tapUnlabelled()
    tap("Вручную")
    tap(product)
    amount?.let { type("Сколько", it) }
    tap("Добавить")
    tap("Сохранить приём")
    waitForText("Приём добавлен в дневник")
}

/** The diary's view model, as the app's screens hold it. */
internal fun AppRule.sito(): SitoViewModel = ViewModelProvider(activity)[SitoViewModel::class.java]
