/*
 * Records a spoken meal through PhoneVoiceRecorder and reports the file path along with the time
 * the recording started. Four pieces of local state drive the screen: the recording flag, the
 * start time, the elapsed seconds and an error message. toggle starts or stops the recording,
 * asking for the microphone permission first when it is missing. cancel discards the recording and
 * closes the screen. A lifecycle observer finishes a running recording on ON_STOP, and a
 * LaunchedEffect keyed on the recording flag ticks the timer. Because the flag turns true only
 * after the recorder has started, a recorder failure shows a message and leaves the screen idle.
 */
package com.example.calorielens.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.calorielens.capture.PhoneVoiceRecorder
import com.example.calorielens.hasPermission
import java.io.IOException
import kotlinx.coroutines.delay

/**
 * A spoken meal recorded on the phone. A finished recording goes to [onSaved]; one cut short by
 * the app leaving the foreground (or this screen leaving while it runs) goes to [onInterrupted].
 * Both get the file's path and the time the recording started.
 */
@Composable
fun VoiceExperience(
    onClose: () -> Unit,
    onSaved: (String, Long) -> Unit,
    onInterrupted: (String, Long) -> Unit = onSaved,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The recorder is keyed on context and built from the application context, so it survives
    // recomposition. The DisposableEffect below is keyed on it and restarts only when a new
    // recorder is made.
    val recorder = remember(context) { PhoneVoiceRecorder(context.applicationContext) }
    var recording by remember { mutableStateOf(false) }
    var startedAt by remember { mutableLongStateOf(0L) }
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    // The lifecycle observer outlives recompositions, so it reads this updated state to call the
    // newest onInterrupted rather than the one captured when the effect began.
    val interrupted by rememberUpdatedState(onInterrupted)

    fun startRecording() {
        message = null
        try {
            recorder.start()
            // These lines run only after recorder.start returns. A start that throws leaves
            // recording false, so the timer never runs.
            startedAt = System.currentTimeMillis()
            elapsedSeconds = 0
            recording = true
        } catch (_: IOException) {
            message = "Не удалось включить микрофон"
        } catch (_: RuntimeException) {
            message = "Не удалось включить микрофон"
        }
    }
    // An empty or broken recording gives no file.
    fun stopRecording(): String? {
        // The flag turns false before stop is called, so the timer loop ends even when stop yields
        // no file.
        recording = false
        return recorder.stop()?.absolutePath
    }
    // Closing drops a recording in progress.
    fun cancel() {
        recording = false
        recorder.discard()
        onClose()
    }
    fun finalizeInterrupted() {
        // The guard reads the recorder itself, not the recording flag, so the call does nothing
        // unless the recorder is actually running. It is handed both to the ON_STOP observer and
        // to VoiceObserverDisposable.
        if (!recorder.isRecording) return
        stopRecording()?.let { interrupted(it, startedAt) }
    }

    // The permission result arrives later as a callback. A grant starts recording at once; a
    // refusal only shows the message pointing to system settings.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else message = "Нужен доступ к микрофону. Разреши его в настройках телефона."
    }
    fun toggle() {
        when {
            // A file goes to onSaved with the start time kept by startRecording. A null from stop
            // shows the retry message instead, and nothing is saved.
            recording -> stopRecording()?.let { onSaved(it, startedAt) }
                ?: run { message = "Запись не получилась — попробуй ещё раз" }
            // The permission is checked on every tap, so a grant made outside the app is used
            // without asking again.
            hasPermission(context, Manifest.permission.RECORD_AUDIO) ->
                startRecording()
            else -> microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Leaving the foreground keeps what was said so far; the observer goes before the final save.
    DisposableEffect(lifecycleOwner, recorder) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) finalizeInterrupted()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VoiceObserverDisposable(lifecycleOwner, observer, ::finalizeInterrupted)
    }
    // Keyed on recording, so setting the flag false cancels the running loop and setting it true
    // starts a fresh one.
    LaunchedEffect(recording) {
        while (recording) {
            // The time is recomputed from the wall clock rather than counted up, so a late tick
            // does not drift. For example, 2,600 ms after the start divides down to 2 seconds.
            // Polling every 250 ms keeps the shown second close to the real one.
            elapsedSeconds = ((System.currentTimeMillis() - startedAt) / 1000L).toInt()
            delay(250L)
        }
    }

    Column(
        Modifier.fillMaxSize().background(sitoPaper).statusBarsPadding().navigationBarsPadding()
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SitoIconButton(SitoGlyph.Close, ::cancel)
            Text("Голосом", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // elapsedSeconds keeps its last value after a stop, so the final time stays on screen
            // until the next start resets it to zero.
            Text(formatSeconds(elapsedSeconds), style = MaterialTheme.typography.displayLarge)
            Text(
                if (recording) "Говори: что ешь и сколько. Нажми ещё раз, когда закончишь." else "Нажми и расскажи, что ешь: «гречка 200 грамм и котлета»",
                Modifier.padding(top = 10.dp),
                color = sitoSoft,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The large circle and the Done button both call toggle, so either one stops the
            // recording and saves it.
            Box(
                Modifier.padding(top = 28.dp).size(112.dp).clip(CircleShape)
                    .background(if (recording) sitoCoral else sitoInk)
                    .clickable(onClick = ::toggle),
                contentAlignment = Alignment.Center,
            ) {
                SitoIcon(if (recording) SitoGlyph.Check else SitoGlyph.Mic, Modifier.size(44.dp), tint = sitoPaper)
            }
            Text(
                if (recording) "Идёт запись" else "Начать запись",
                Modifier.padding(top = 12.dp),
                color = if (recording) sitoCoral else sitoInk,
                style = MaterialTheme.typography.titleMedium,
            )
            message?.let {
                Text(it, Modifier.padding(top = 12.dp), color = sitoCoral, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Done appears only while recording. Cancel is always shown and goes through cancel,
            // which discards any recording in progress.
            if (recording) SitoButton("Готово", ::toggle, leading = SitoGlyph.Check)
            SitoButton("Отмена", ::cancel, primary = false)
        }
    }
}
