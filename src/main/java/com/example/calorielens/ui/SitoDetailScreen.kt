/*
 * Edits one meal record. It shows the record's photo and voice note, then either a status panel
 * while no analysis exists or an editable item list with running totals. The item draft lives in
 * local Compose state keyed by the record id, and it leaves this screen only through onSaveItems
 * when the save button is pressed. Voice recording and ingredient adding each replace the whole
 * screen while their flag is set, and they return by clearing it. A tapped photo opens in a
 * full-screen dialog. DraftItemRow and MealResolutionExplanation draw each item and the note under
 * it.
 */
package com.example.calorielens.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.calorielens.model.FoodProfile
import com.example.calorielens.model.MealItem
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealResolutionTrace
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.withWeight

@Composable
fun DetailExperience(
    record: MealRecord?,
    personalProfiles: List<FoodProfile>,
    onBack: () -> Unit,
    onSaveItems: (List<MealItem>) -> Unit,
    onAttachAudio: (String) -> Unit,
    onDetachAudio: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    // onBack is called from composition itself, so it runs on every recomposition in which record
    // is still null, and nothing else is drawn.
    if (record == null) {
        onBack()
        return
    }
    // Keyed by record.id, so the draft starts over only when a different record is shown. Updates
    // to the same record, such as a status change, keep the user's unsaved edits.
    var items by remember(record.id) {
        mutableStateOf<List<MealItem>>(record.analysis?.items ?: emptyList())
    }
    // Tells whether the draft has already been seeded from analysis. It starts true when analysis
    // exists on entry, so the effect below never overwrites a draft that was already filled.
    var initializedFromAnalysis by remember(record.id) {
        mutableStateOf(record.analysis != null)
    }
    var expandedPhotoPath by remember(record.id) { mutableStateOf<String?>(null) }
    var isAddingIngredients by remember(record.id) { mutableStateOf(false) }
    var isRecordingAudio by remember(record.id) { mutableStateOf(false) }
    // Reruns whenever record.analysis changes, but only the first non-null analysis seeds the
    // draft. Example: the record opens pending, with items empty and the flag false. Analysis
    // arrives, so items become analysis.items and the flag becomes true. A later new analysis then
    // leaves the edited draft alone.
    LaunchedEffect(record.analysis) {
        val analysis = record.analysis
        if (!initializedFromAnalysis && analysis != null) {
            items = analysis.items
            initializedFromAnalysis = true
        }
    }
    // Chooses between the status panel and the editor, and also hides the bottom save bar while
    // true.
    val isPending = record.analysis == null

    // Recording mode takes over the screen, and the return skips the rest of this composition.
    // Both a saved and an interrupted recording attach the audio path and drop the second callback
    // argument. Closing without a result only leaves the mode.
    if (isRecordingAudio) {
        VoiceExperience(
            onClose = { isRecordingAudio = false },
            onSaved = { audioPath, _ ->
                onAttachAudio(audioPath)
                isRecordingAudio = false
            },
            onInterrupted = { audioPath, _ ->
                onAttachAudio(audioPath)
                isRecordingAudio = false
            },
        )
        return
    }

    // Ingredient mode likewise takes over the screen. The BackHandler exists only while this
    // branch is composed, so it stops catching Back once the flag is cleared.
    if (isAddingIngredients) {
        // Системная кнопка Back на Screen "Добавить ингредиент" должна вернуть именно
        // к списку редактируемого приёма, а не выкинуть сразу из деталки приёма.
        BackHandler { isAddingIngredients = false }

        // The picker gets the profile ids already in the draft, but onSave still filters on its
        // own. Items with a null profileId are always appended. Example: the draft holds profileId
        // 5, and the added items carry 5, 7 and null, so only 7 and the null one are appended.
        ManualExperience(
            personalProfiles = personalProfiles,
            onClose = { isAddingIngredients = false },
            onSave = { addedItems ->
                // Уникальность по profileId: продукт, который уже есть в списке,
                // повторно не добавляется.
                val uniqueNew = addedItems.filter { item ->
                    item.profileId == null || items.none { existing -> existing.profileId == item.profileId }
                }
                items = items + uniqueNew
                isAddingIngredients = false
            },
            title = "Добавить ингредиент",
            actionLabel = "Готово",
            alreadyAddedProfileIds = items.mapNotNull { it.profileId }.toSet()
        )
        return
    }

    // Totals are recomputed from the draft on each composition, so any edit in a DraftItemRow
    // shows in the bottom bar at once. An empty draft gives 0.0 for all four totals.
    val totalCalories = items.sumOf { it.caloriesKcal }
    val totalProtein = items.sumOf { it.proteinG }
    val totalFat = items.sumOf { it.fatG }
    val totalCarbs = items.sumOf { it.carbsG }

    // The scrolling column takes weight 1f, so the save bar stays pinned at the bottom. imePadding
    // lifts both above the keyboard while a field is being edited.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().background(sitoPaper)
    ) {
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closes without calling onSaveItems, so unsaved draft edits are not passed on.
                SitoIconButton(SitoGlyph.Close, onBack)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("Правка приёма", style = MaterialTheme.typography.headlineMedium)
                    Text(
                        record.capturedAtMillis.dayAndTimeLabel(),
                        color = sitoSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only calls onDelete; leaving the screen afterwards is up to the caller.
                SitoIconButton(SitoGlyph.Trash, onDelete, tint = sitoCoral)
            }

            // The file is decoded once per path and cached by remember. If decoding returns null,
            // no image is shown at all. Tapping the thumbnail sets expandedPhotoPath, which opens
            // the dialog at the end.
            record.media.photoPath?.let { path ->
                remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }?.let { bitmap ->
                    Image(
                        bitmap = bitmap,
                        contentDescription = "Фото приёма пищи",
                        modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp)
                            .fillMaxWidth()
                            .height(176.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { expandedPhotoPath = path },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // The card appears only when audio is attached. A missing transcript falls back to
            // fixed text, and the close icon detaches the note through onDetachAudio.
            record.media.audioPath?.let {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 20.dp)
                        .border(1.dp, sitoLine, RoundedCornerShape(8.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(34.dp).background(sitoCream, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) { SitoIcon(SitoGlyph.Mic, Modifier.size(18.dp)) }
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text("Голосовая заметка", style = MaterialTheme.typography.titleMedium)
                        Text(
                            record.media.transcript ?: "Исходная запись сохранена",
                            color = sitoSoft,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    SitoIconButton(SitoGlyph.Close, onDetachAudio, Modifier.size(48.dp), tint = sitoCoral)
                }
            }
            // Shown only when audioQuality is present and marked degraded.
            record.media.audioQuality?.takeIf { it.degraded }?.let {
                Text(
                    "Звук частично потерян — проверь расшифровку и состав.",
                    modifier = Modifier.padding(start = 32.dp, top = 8.dp, end = 32.dp),
                    color = sitoCoral,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The add-voice button appears only while no audio is attached, so this screen
            // attaches at most one note at a time.
            if (record.media.audioPath == null) {
                TextButton(
                    onClick = { isRecordingAudio = true },
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                ) {
                    Text("Добавить голосовую заметку")
                }
            }

            // The pending panel depends on status. FAILED offers a retry through onRetry, QUEUED
            // explains the wait, and any other status gets the generic processing text.
            if (isPending) {
                Spacer(Modifier.height(36.dp))
                Column(Modifier.padding(horizontal = 20.dp)) {
                    when (record.status) {
                        MealStatus.FAILED -> {
                            Text("Не удалось отправить на анализ", style = MaterialTheme.typography.headlineMedium)
                            Text(
                                record.errorMessage ?: "Материал сохранён на телефоне. Можно повторить анализ.",
                                modifier = Modifier.padding(top = 8.dp),
                                color = sitoSoft,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            SitoButton(
                                "Повторить анализ",
                                onRetry,
                                Modifier.padding(top = 18.dp),
                            )
                        }

                        MealStatus.QUEUED -> {
                            // True when the queue reason is WAITING_FOR_VOICE, or when a record
                            // from a pendant photo source has a photo and no audio. Example: a
                            // PENDANT_PHOTO record with a photo and no audio shows "Фото
                            // получено". If audio is attached and the reason is something else, it
                            // falls back to the error or default text.
                            val photoAlreadyReceived = record.queueReason == MealQueueReason.WAITING_FOR_VOICE ||
                                (record.media.photoPath != null && record.media.audioPath == null &&
                                    record.source in setOf(MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO))
                            Text(
                                if (photoAlreadyReceived) "Фото получено" else "Ждёт отправки",
                                style = MaterialTheme.typography.headlineMedium,
                            )
                            Text(
                                if (photoAlreadyReceived) {
                                    "Sito уже передал фото. Можно добавить голосовую заметку — анализ начнётся автоматически."
                                } else {
                                    // A stored errorMessage replaces the default queued text
                                    // whenever it is present.
                                    record.errorMessage ?: "Материал сохранён на телефоне и будет отправлен на анализ."
                                },
                                modifier = Modifier.padding(top = 8.dp),
                                color = sitoSoft,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }

                        else -> {
                            Text("Разбираем материал", style = MaterialTheme.typography.headlineMedium)
                            Text(
                                "Запись уже в дневнике. Как только будет результат, её можно будет поправить здесь.",
                                modifier = Modifier.padding(top = 8.dp),
                                color = sitoSoft,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            } else {
                Column(Modifier.padding(horizontal = 20.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Состав и вес",
                            modifier = Modifier.weight(1f),
                            color = sitoSoft,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Tapping the whole row enters ingredient mode, which replaces the screen
                        // as described above.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { isAddingIngredients = true }
                                .padding(horizontal = 6.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SitoIcon(SitoGlyph.Plus, Modifier.size(16.dp), tint = sitoInk)
                            Text(
                                "Добавить",
                                modifier = Modifier.padding(start = 5.dp),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // Each callback captures its index and writes a fresh copy of the list, so the
                    // state holder sees a new value and recomposes. After a delete, later rows
                    // shift down one slot. Their remembered weight text is keyed on item.id, so a
                    // slot that now holds another item restarts from that item's weight.
                    items.forEachIndexed { index, item ->
                        DraftItemRow(
                            item = item,
                            onChange = { updated -> items = items.toMutableList().also { it[index] = updated } },
                            onDelete = { items = items.toMutableList().also { it.removeAt(index) } },
                        )
                        // Пояснение к выбору варианта продукта, если оно есть.
                        item.resolutionTrace?.let { MealResolutionExplanation(it) }
                    }
                    Text(
                        "КБЖУ указаны на 100 г. Меняй вес — итог пересчитается автоматически.",
                        modifier = Modifier.padding(top = 14.dp),
                        color = sitoSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
        }

        // The save bar exists only once analysis is present, matching the editor above.
        if (!isPending) {
            Row(
                Modifier.fillMaxWidth().border(1.dp, sitoLine).background(sitoPaper)
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Replaces a zero total with a prompt only for records that need
                    // clarification. Example: NEEDS_CLARIFICATION with items summing to 0.0 shows
                    // "Уточни порцию". Once a weight edit makes the total positive, the rounded
                    // kcal and macros appear instead.
                    val needsUserFacts = record.status == MealStatus.NEEDS_CLARIFICATION && totalCalories <= 0.0
                    Text(
                        if (needsUserFacts) "Уточни порцию" else "${totalCalories.rounded()} ккал",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 24.sp, lineHeight = 28.sp),
                    )
                    Text(
                        if (needsUserFacts) {
                            "КБЖУ появятся после уточнения"
                        } else {
                            "Б ${totalProtein.rounded()} · Ж ${totalFat.rounded()} · У ${totalCarbs.rounded()}"
                        },
                        color = sitoSoft,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The current draft is handed to onSaveItems first, then onBack leaves the screen,
                // so the save call sees the edits before the draft state is dropped.
                SitoButton(
                    "Сохранить изменения",
                    { onSaveItems(items); onBack() },
                    Modifier.widthIn(min = 164.dp, max = 188.dp),
                )
            }
        }
    }

    // The dialog shows while a path is set and decodes the file separately from the thumbnail.
    // Both dismissing and the close button clear the path. usePlatformDefaultWidth is false so the
    // dialog can fill the whole screen width.
    expandedPhotoPath?.let { path ->
        val fullBitmap = remember(path) {
            BitmapFactory.decodeFile(path)?.asImageBitmap()
        }
        Dialog(
            onDismissRequest = { expandedPhotoPath = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                fullBitmap?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "Фото приёма пищи крупным планом",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                // Pinned to the top end, with statusBarsPadding so the close button stays below
                // the status bar over a photo that may reach it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(16.dp)
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(sitoPaper.copy(alpha = 0.92f))
                        .clickable { expandedPhotoPath = null },
                    contentAlignment = Alignment.Center,
                ) {
                    SitoIcon(SitoGlyph.Close, Modifier.size(22.dp), tint = sitoInk)
                }
            }
        }
    }
}

/**
 * Draws the stored explanation for why a product variant was chosen. The observation line appears
 * only when support is non-null, and the conflict count is appended only when both are present.
 * Example: support 4 and conflicts 2 give "Наблюдений: 4 · других вариантов: 2". A null support
 * hides the line even when conflicts is set.
 */
@Composable
private fun MealResolutionExplanation(trace: MealResolutionTrace) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .border(1.dp, sitoLine, RoundedCornerShape(8.dp))
            .background(sitoFog.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .padding(13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(28.dp).background(sitoCream, RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center,
        ) { SitoIcon(SitoGlyph.Spark, Modifier.size(15.dp), tint = sitoBronze) }
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                trace.explanation,
                color = sitoSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            trace.support?.let { support ->
                val details = buildString {
                    append("Наблюдений: $support")
                    trace.conflicts?.let { conflicts -> append(" · других вариантов: $conflicts") }
                }
                Text(
                    details,
                    modifier = Modifier.padding(top = 5.dp),
                    color = sitoBronze,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (trace.editable) {
                Text(
                    "Поправить вариант",
                    modifier = Modifier.padding(top = 7.dp),
                    color = sitoBronze,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * One item of the draft: its name and weight can be changed, and the nutrients follow the weight
 * through the item's values per 100 g.
 */
@Composable
private fun DraftItemRow(item: MealItem, onChange: (MealItem) -> Unit, onDelete: () -> Unit) {
    // The weight is kept as typed; only a number reaches the draft.
    var weightText by remember(item.id) { mutableStateOf(item.estimatedWeightG.rounded()) }
    // The row holds no item state of its own except the typed weight text. Every change goes back
    // to the parent through onChange, and the parent writes it into the draft.
    Column(
        Modifier.fillMaxWidth().padding(top = 10.dp).border(1.dp, sitoLine, RoundedCornerShape(8.dp)).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke sends a copy of the item with the new name, so the parent's draft
            // always holds the current text.
            OutlinedTextField(
                value = item.name,
                onValueChange = { onChange(item.copy(name = it)) },
                modifier = Modifier.weight(1f),
                label = { Text("Продукт") },
                singleLine = true,
            )
            SitoIconButton(SitoGlyph.Trash, onDelete, Modifier.padding(start = 6.dp), tint = sitoCoral)
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text field always keeps what was typed. onChange runs only when decimalOrNull
            // yields a number, so empty or unparsable input leaves the draft and the nutrients
            // shown at the last parsed weight.
            OutlinedTextField(
                value = weightText,
                onValueChange = { text ->
                    weightText = text
                    text.decimalOrNull()?.let { onChange(item.withWeight(it)) }
                },
                modifier = Modifier.width(128.dp),
                label = { Text("Вес") },
                suffix = { Text("г") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // These figures come from item, not from weightText, so they change only after the
                // parent stores the item rebuilt by withWeight.
                Text("${item.caloriesKcal.rounded()} ккал", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Б ${item.proteinG.rounded()} · Ж ${item.fatG.rounded()} · У ${item.carbsG.rounded()}",
                    color = sitoSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
