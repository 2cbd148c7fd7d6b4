package com.example.calorielens

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows the latest pendant photos and audio recordings, plays recordings
 * and opens a tapped photo in a full-screen dialog.
 */
@Composable
fun PendantMediaLibrary(media: List<StoredPendantMedia>) {
    val context = LocalContext.current
    // Keyed on media, so the filter reruns only when the list changes; keeps the first three
    // photos in list order.
    val photos = remember(media) { media.filter { it.type == "photo" }.take(3) }
    val recordings = remember(media) { media.filter { it.type == "audio" }.take(3) }
    var playingId by remember { mutableStateOf<String?>(null) }
    var selectedPhoto by remember { mutableStateOf<StoredPendantMedia?>(null) }
    // One player serves every recording, so starting a new clip replaces whatever was playing
    // before.
    val mediaPlayer = remember { MediaPlayer() }

    // Releases the shared player when this composable leaves composition, stopping any playback
    // still running.
    DisposableEffect(mediaPlayer) {
        onDispose {
            mediaPlayer.release()
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Материалы кулона", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            
            // PHOTO GALLERY
            Text("Фото", fontWeight = FontWeight.SemiBold)
            if (photos.isEmpty()) {
                Text("Пока нет снимков")
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(photos, key = { it.id }) { item ->
                        val thumbnail = remember(item.fileName) {
                            // Decodes at full size on the composition thread; the result is null
                            // when the file is missing or not an image.
                            BitmapFactory.decodeFile(pendantMediaFile(context, item).absolutePath)
                        }
                        // Undecodable photos are left out of the row rather than shown as
                        // placeholders.
                        if (thumbnail != null) {
                            Image(
                                bitmap = thumbnail.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(96.dp)
                                    .clickable { selectedPhoto = item },
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }

            // AUDIO RECORDINGS
            Text("Аудио", fontWeight = FontWeight.SemiBold)
            if (recordings.isEmpty()) {
                Text("Пока нет записей")
            } else {
                recordings.forEachIndexed { index, item ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Запись ${index + 1}", fontWeight = FontWeight.SemiBold)
                            // Integer division rounds down, so 1536 bytes shows "1 КБ" and
                            // anything under 1024 shows "0 КБ".
                            Text("${item.byteCount / 1024} КБ", style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(onClick = {
                            if (playingId == item.id) {
                                // Pause plus rewind acts as a stop for the current clip.
                                mediaPlayer.pause()
                                mediaPlayer.seekTo(0)
                                playingId = null
                            } else {
                                val file = pendantMediaFile(context, item)
                                // If any step throws (missing file, unsupported format), the
                                // failure is swallowed and playingId is not set to this item.
                                runCatching {
                                    // reset() returns the player to its idle state, because
                                    // setDataSource is only accepted there, even while another
                                    // clip is prepared or playing.
                                    mediaPlayer.reset()
                                    mediaPlayer.setDataSource(file.absolutePath)
                                    // Completion clears playingId so the button label returns to
                                    // "Слушать" without a tap.
                                    mediaPlayer.setOnCompletionListener { playingId = null }
                                    mediaPlayer.prepare()
                                    mediaPlayer.start()
                                    playingId = item.id
                                }
                            }
                        }) { Text(if (playingId == item.id) "Стоп" else "Слушать") }
                    }
                }
            }
        }
    }

    // FULL SCREEN DIALOG FOR PHOTO
    if (selectedPhoto != null) {
        // Delegated properties cannot be smart-cast, so the checked value is copied into a local
        // val.
        val photoModel = selectedPhoto!!
        val bitmap = remember(photoModel.fileName) {
            BitmapFactory.decodeFile(pendantMediaFile(context, photoModel).absolutePath)
        }
        Dialog(
            onDismissRequest = { selectedPhoto = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // A tap anywhere on the backdrop closes the dialog.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { selectedPhoto = null },
                contentAlignment = Alignment.Center
            ) {
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Фото с кулона полностью",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                // Drawn after the image so it stays on top; it is the only visible control when
                // the bitmap is null.
                TextButton(
                    onClick = { selectedPhoto = null },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                ) { Text("Закрыть", color = Color.White) }
            }
        }
    }
}
