/*
 * Draws a draggable floating button that, when tapped, hides itself for one frame, captures the
 * activity window with PixelCopy, and opens a dialog showing that screenshot beside a description
 * field. Submitting scales the bitmap down and JPEG-encodes it off the main thread, then passes it
 * to the caller's onSubmit together with the screen name and diagnostics. The button's position is
 * saved in SharedPreferences as a snapped edge plus a vertical fraction, so it can be rebuilt for
 * any screen size. The state is shared: a non-null bitmap opens the dialog, and sending locks
 * dismissal and every input.
 */
package com.example.calorielens.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.calorielens.bugreport.BugReportDraft
import com.example.calorielens.bugreport.BugReportReceipt
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private const val PREFERENCES = "sito_bug_reporter_position"

private const val KEY_Y_FRACTION = "y_fraction"

private const val KEY_EDGE = "edge"

private const val EDGE_LEFT = "left"

private const val EDGE_RIGHT = "right"

/**
 * Fraction of the free vertical range, used when no value is saved or the saved one is outside
 * 0..1; with minY 21 and maxY 1900 it places the button at 21 + 1879 × 0.42 ≈ 810 px.
 */
private const val DEFAULT_Y_FRACTION = 0.42f

/**
 * Compared against the trimmed text, so "  ab  " counts as 2 characters and Send stays disabled.
 */
private const val MIN_DESCRIPTION = 3

/**
 * onValueChange cuts any longer input, including pasted text, to this many characters.
 */
private const val MAX_DESCRIPTION = 4_000

/**
 * Cap on the longer side of the uploaded image; a 1080×2400 capture is scaled by 0.6 to 648×1440.
 */
private const val MAX_SCREENSHOT_EDGE = 1_440

private const val JPEG_QUALITY = 82

private val BUTTON_SIZE = 46.dp

private val EDGE_MARGIN = 8.dp

/**
 * screen and diagnostics are copied into each draft unchanged; onSubmit runs inside the
 * composition's coroutine scope, and any exception it throws shows a toast and keeps the dialog
 * open.
 */
@Composable
fun SitoBugReporter(
    screen: String,
    diagnostics: Map<String, String>,
    onSubmit: suspend (BugReportDraft) -> BugReportReceipt,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }
    // Set to false only while a capture is in progress, so the button is absent from the
    // screenshot.
    val buttonVisible = remember { mutableStateOf(true) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val description = remember { mutableStateOf("") }
    // True while onSubmit is running; it disables the text field and both buttons and makes
    // outside dismissal do nothing.
    val sending = remember { mutableStateOf(false) }
    val captureError = remember { mutableStateOf<String?>(null) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val buttonPx = with(density) { BUTTON_SIZE.toPx() }
        val marginPx = with(density) { EDGE_MARGIN.toPx() }
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }
        val minX = marginPx
        // coerceAtLeast keeps max ≥ min when the area is smaller than the button plus margins,
        // since coerceIn throws on an empty range.
        val maxX = (maxWidthPx - buttonPx - marginPx).coerceAtLeast(minX)
        val minY = marginPx
        val maxY = (maxHeightPx - buttonPx - marginPx).coerceAtLeast(minY)
        // NaN means "not yet restored"; the button is not drawn until the effect below sets finite
        // values, so it never flashes at 0,0.
        val offsetX = remember { mutableFloatStateOf(Float.NaN) }
        val offsetY = remember { mutableFloatStateOf(Float.NaN) }

        // Restores the saved edge and vertical position once the available bounds are known.
        LaunchedEffect(maxX, maxY) {
            // Keyed on the bounds, so after a resize or rotation the button re-snaps to its saved
            // edge and its y is recomputed from the saved fraction instead of keeping stale
            // pixels.
            val edge = prefs.getString(KEY_EDGE, EDGE_RIGHT)
            offsetX.floatValue = if (edge == EDGE_LEFT) minX else maxX
            offsetY.floatValue = prefs.getFloat(KEY_Y_FRACTION, DEFAULT_Y_FRACTION)
                .takeIf { it in 0f..1f }
                ?.let { minY + (maxY - minY) * it }
                ?: minY + (maxY - minY) * DEFAULT_Y_FRACTION
        }

        // Both checks are needed because the offsets stay NaN until the restore effect has run.
        if (buttonVisible.value && offsetX.floatValue.isFinite() && offsetY.floatValue.isFinite()) {
            Box(
                modifier = Modifier
                    .offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
                    .size(BUTTON_SIZE)
                    .clip(CircleShape)
                    .background(sitoInk.copy(alpha = 0.88f))
                    .border(1.dp, sitoGold.copy(alpha = 0.8f), CircleShape)
                    .pointerInput(maxX, maxY) {
                        // The gesture is keyed on the bounds so its lambdas pick up fresh min/max
                        // values after a resize; during a drag each delta is consumed and the
                        // position is clamped inside the margins.
                        detectDragGestures(
                            onDrag = { change, drag ->
                                change.consume()
                                offsetX.floatValue = (offsetX.floatValue + drag.x).coerceIn(minX, maxX)
                                offsetY.floatValue = (offsetY.floatValue + drag.y).coerceIn(minY, maxY)
                            },
                            onDragEnd = {
                                val edge = if (offsetX.floatValue + buttonPx / 2f < maxWidthPx / 2f) {
                                    // On release the button snaps to whichever half holds its
                                    // centre: with a width of 1080 px, a 121 px button and x =
                                    // 400, the centre is at 460.5 < 540, so it goes left.
                                    EDGE_LEFT
                                } else {
                                    // y is stored as a fraction of the range; when maxY equals
                                    // minY the division is 0/0 = NaN and the default is used.
                                    // apply() writes the preferences asynchronously.
                                    EDGE_RIGHT
                                }
                                offsetX.floatValue = if (edge == EDGE_LEFT) minX else maxX
                                val yFraction = ((offsetY.floatValue - minY) / (maxY - minY))
                                    .takeIf { it.isFinite() }
                                    ?.coerceIn(0f, 1f)
                                    ?: DEFAULT_Y_FRACTION
                                offsetY.floatValue = minY + (maxY - minY) * yFraction
                                prefs.edit()
                                    .putString(KEY_EDGE, edge)
                                    .putFloat(KEY_Y_FRACTION, yFraction)
                                    .apply()
                            },
                        )
                    }
                    .clickable {
                        // Order matters: hide the button, wait for the next frame so the window is
                        // redrawn without it, and only then copy the pixels. The button comes back
                        // whether the capture succeeds or fails.
                        scope.launch {
                            runCatching {
                                buttonVisible.value = false
                                withFrameNanos { }
                                // The Compose view's size is only a fallback for when the decor
                                // view has not been measured yet.
                                bitmap.value = captureWindow(context, view.width, view.height)
                            }.onFailure {
                                // Setting this message starts the toast effect below.
                                captureError.value = "Не удалось сделать скриншот"
                            }.also {
                                buttonVisible.value = true
                            }
                        }
                    }
                    .semantics { contentDescription = "Сообщить о баге" },
                contentAlignment = Alignment.Center,
            ) {
                Text("🐞", style = MaterialTheme.typography.titleMedium)
            }
        }
    }

    // The effect is keyed on the message, so it shows once; clearing the message removes the
    // effect from the composition.
    captureError.value?.let { message ->
        LaunchedEffect(message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            captureError.value = null
        }
    }

    val screenshot = bitmap.value
    if (screenshot != null) {
        // The dialog is open exactly while a screenshot is held; dismissal resets the form only
        // when no send is in flight.
        Dialog(
            onDismissRequest = {
                if (!sending.value) {
                    bitmap.value = null
                    buttonVisible.value = true
                    description.value = ""
                }
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .background(sitoPaper, RoundedCornerShape(24.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Сообщить о баге", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Скриншот уже сделан без этой формы и жучка.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = sitoSoft,
                )
                Image(
                    bitmap = screenshot.asImageBitmap(),
                    contentDescription = "Скриншот экрана с багом",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, sitoLine, RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Fit,
                )
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it.take(MAX_DESCRIPTION) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending.value,
                    label = { Text("Описание") },
                    supportingText = { Text("Опишите, что пошло не так") },
                    maxLines = 7,
                    minLines = 3,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(
                        onClick = {
                            bitmap.value = null
                            buttonVisible.value = true
                            description.value = ""
                        },
                        enabled = !sending.value,
                    ) { Text("Отмена") }
                    // Enabled only when idle and the trimmed description has at least
                    // MIN_DESCRIPTION characters; the untrimmed text is what gets sent.
                    // Compression runs inside runCatching, so an encoding failure also ends in the
                    // failure toast. On failure the screenshot and text are kept for a retry;
                    // sending is reset in every case.
                    TextButton(
                        onClick = {
                            scope.launch {
                                sending.value = true
                                runCatching {
                                    onSubmit(
                                        BugReportDraft(
                                            description = description.value,
                                            screen = screen,
                                            screenshotJpeg = compressScreenshot(screenshot),
                                            diagnostics = diagnostics,
                                        ),
                                    )
                                }.onSuccess {
                                    bitmap.value = null
                                    description.value = ""
                                    buttonVisible.value = true
                                }.onFailure {
                                    Toast.makeText(
                                        context,
                                        "Не удалось отправить. Попробуйте позже",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }.also {
                                    sending.value = false
                                }
                            }
                        },
                        enabled = !sending.value &&
                            description.value.trim().length >= MIN_DESCRIPTION,
                    ) {
                        // The spinner and the label swap in place, so the button keeps its slot in
                        // the row.
                        if (sending.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                            )
                            Text("Отправляю")
                        } else {
                            Text("Отправить")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Suspends until PixelCopy reports back on the main looper; it resumes with the filled bitmap or
 * an IllegalStateException when there is no activity, no usable size, or the copy fails.
 */
private suspend fun captureWindow(
    context: Context,
    fallbackWidth: Int,
    fallbackHeight: Int,
): Bitmap = suspendCancellableCoroutine { continuation ->
    val activity = context.findActivity()
    if (activity == null) {
        continuation.resumeWithException(IllegalStateException("Activity not found"))
        return@suspendCancellableCoroutine
    }

    val decorView = activity.window.decorView
    // A decor view that has not been laid out reports 0, and then the passed-in size is used
    // instead.
    val width = decorView.width.takeIf { it > 0 } ?: fallbackWidth
    val height = decorView.height.takeIf { it > 0 } ?: fallbackHeight
    if (width <= 0 || height <= 0) {
        continuation.resumeWithException(IllegalStateException("Window is not laid out"))
        return@suspendCancellableCoroutine
    }

    // ARGB_8888 uses 4 bytes per pixel, so a 1080×2400 window needs about 10.4 MB.
    val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(
        activity.window,
        Rect(0, 0, width, height),
        target,
        { result ->
            if (!continuation.isActive) {
                // When the coroutine was cancelled before the callback, nobody will receive the
                // bitmap, so it is freed here.
                target.recycle()
            } else if (result == PixelCopy.SUCCESS) {
                continuation.resume(target)
            } else {
                target.recycle()
                continuation.resumeWithException(IllegalStateException("PixelCopy failed: $result"))
            }
        },
        Handler(Looper.getMainLooper()),
    )
}

/**
 * Walks the chain of ContextWrapper base contexts until it reaches an Activity; tailrec turns the
 * recursion into a loop, and a context that is neither type yields null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Runs on Dispatchers.Default. Images already within MAX_SCREENSHOT_EDGE are encoded as they are;
 * larger ones are scaled uniformly with filtering, and each side is kept at least 1 px.
 */
private suspend fun compressScreenshot(source: Bitmap): ByteArray = withContext(Dispatchers.Default) {
    val largestEdge = maxOf(source.width, source.height)
    val output = if (largestEdge > MAX_SCREENSHOT_EDGE) {
        val scale = MAX_SCREENSHOT_EDGE.toFloat() / largestEdge.toFloat()
        Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    } else {
        source
    }

    try {
        // check throws IllegalStateException when compress returns false, and the caller's
        // runCatching turns that into the failure toast.
        ByteArrayOutputStream().use { stream ->
            check(output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream))
            stream.toByteArray()
        }
    } finally {
        // Only the scaled copy is recycled; the source bitmap is still shown in the dialog and
        // belongs to the caller.
        if (output !== source) output.recycle()
    }
}
