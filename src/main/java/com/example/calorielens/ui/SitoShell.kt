/*
 * Builds the pendant device screen, the add-meal sheet, the shared screen frame with its bottom
 * navigation, and a set of formatting helpers for dates, numbers, plurals and meal sources.
 * DeviceExperience reads one BleConnectionState plus the app and firmware update states. It turns
 * each into labels, colours and enabled flags, and sends every tap to a callback supplied by the
 * caller. It holds no state of its own, so each recomposition redraws from whatever state it is
 * given. ScaffoldFrame wraps screen content and overlays the navigation row; its only remembered
 * state drives the press and ring animations of the add button.
 */
package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calorielens.ble.BleConnectionState
import com.example.calorielens.update.AppUpdateState
import com.example.calorielens.update.FirmwareUpdateState
import androidx.compose.foundation.shape.CircleShape
import com.example.calorielens.ble.PendantDiagnostics
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import kotlin.collections.listOf
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.graphics.Color
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

// Device screen: header, connection status, diagnostics and the
// firmware and app update controls.
@Composable
fun DeviceExperience(
    bleState: BleConnectionState,
    onBack: () -> Unit,
    onToday: () -> Unit,
    onDiary: () -> Unit,
    onYou: () -> Unit,
    onAdd: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onForget: () -> Unit,
    appUpdateState: AppUpdateState,
    onCheckUpdate: () -> Unit,
    firmwareUpdateState: FirmwareUpdateState,
    onCheckFirmwareUpdate: () -> Unit,
) {
    // The two flags are derived from the phase alone. Any phase other than CONNECTED, SCANNING or
    // CONNECTING leaves both false, and the screen then treats the pendant as disconnected in the
    // chip, the banner icon and the main button.
    val isConnected = bleState.phase == BleConnectionState.Phase.CONNECTED
    val isBusy = bleState.phase == BleConnectionState.Phase.SCANNING || bleState.phase == BleConnectionState.Phase.CONNECTING
    // diagnostics may be null; every value read from it below falls back to "—" in that case
    // rather than failing.
    val diagnostics = bleState.diagnostics

    // Passes YOU as the active screen, so the "Ты" tab is highlighted while this screen is shown;
    // the four navigation callbacks are handed straight through.
    ScaffoldFrame(ExperienceScreen.YOU, onToday, onDiary, onYou, onAdd) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 112.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SitoIconButton(SitoGlyph.Back, onBack)
                Text(
                    "Устройство",
                    Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SitoBrandMark(Modifier.size(72.dp), RoundedCornerShape(12.dp), 15.dp)
                Column(Modifier.padding(start = 16.dp)) {
                    Text(
                        "Sito",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
                    )
                    Spacer(Modifier.height(6.dp))
                    DeviceStatusChip(isConnected, isBusy)
                }
            }
            HorizontalDivider(color = sitoLine)
            // A null diagnostics object or a null batteryPercent both give "—"; a value of 80
            // gives "80%".
            val battery = diagnostics?.batteryPercent?.let { "$it%" } ?: "—"
            // The checks run in order: no diagnostics gives a dash, no card gives the no-card
            // text, and a known free size such as 512 gives "512 МБ". The free size is shown only
            // when sdAvailable is true, because the card check comes first.
            val memory = when {
                diagnostics == null -> "—"
                !diagnostics.sdAvailable -> "Нет карты"
                diagnostics.sdFreeMb != null -> "${diagnostics.sdFreeMb} МБ"
                else -> "Готова"
            }
            // Each card gets weight 1f, so the two split the row width equally after the 10dp gap.
            Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                DeviceStatCard("Заряд", battery, Modifier.weight(1f))
                DeviceStatCard("Память", memory, Modifier.weight(1f))
            }
            // The banner text comes from deviceActivityBannerText, which uses the same phase rules
            // as above. The icon beside it switches to a check mark only when connected.
            val activity = deviceActivityBannerText(bleState)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(sitoInk.copy(alpha = 0.05f))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SitoIcon(if (isConnected) SitoGlyph.Check else SitoGlyph.Bluetooth, Modifier.size(18.dp), sitoSoft, stroke = 2.2f)
                Text(
                    activity,
                    Modifier.padding(start = 10.dp),
                    color = sitoSoft,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
                )
            }
            // Connected is tested before busy, though the two flags are derived from different
            // phases and cannot both be true.
            val actionLabel = when {
                isConnected -> "Отключить Sito"
                isBusy -> "Ищу Sito…"
                else -> "Подключить Sito"
            }
            // While scanning or connecting, the button calls onDisconnect rather than onConnect,
            // so the same button cancels a search in progress. The leading glyph is Close in both
            // the connected and busy cases.
            SitoButton(
                actionLabel,
                if (isConnected || isBusy) {
                    onDisconnect
                } else {
                    onConnect
                },
                Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                leading = if (!isConnected && !isBusy) SitoGlyph.Bluetooth else SitoGlyph.Close,
            )

            Text(
                "Диагностика",
                Modifier.padding(top = 24.dp, bottom = 10.dp),
                color = sitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            // Unlike the memory card above, the microSD tile shows only whether a card is present,
            // never its free space.
            val firmwareValue = diagnostics?.firmware ?: "—"
            val sdValue = when {
                diagnostics == null -> "—"
                diagnostics.sdAvailable -> "Готова"
                else -> "Нет карты"
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                DeviceInfoTile(SitoGlyph.Shield, "Прошивка", firmwareValue, Modifier.weight(1f))
                DeviceInfoTile(SitoGlyph.Book, "microSD", sdValue, Modifier.weight(1f))
            }

            Text(
                "Обновление устройства",
                Modifier.padding(top = 24.dp, bottom = 10.dp),
                color = sitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            // These are the in-progress states; while any of them holds, the firmware button is
            // disabled. Every other state leaves it enabled, and all of them call the same
            // onCheckFirmwareUpdate, so the handler must decide what a tap means in each state.
            val firmwareBusy = firmwareUpdateState is FirmwareUpdateState.Checking ||
                firmwareUpdateState is FirmwareUpdateState.Downloading ||
                firmwareUpdateState is FirmwareUpdateState.WaitingForWifi ||
                firmwareUpdateState is FirmwareUpdateState.Uploading ||
                firmwareUpdateState is FirmwareUpdateState.Verifying ||
                firmwareUpdateState is FirmwareUpdateState.Installing ||
                firmwareUpdateState is FirmwareUpdateState.Reconnecting
            // The when has no else branch, so it must list every FirmwareUpdateState for the code
            // to compile. A new state has to be given a label here. Idle and Checking are matched
            // by equality, the rest by type.
            val firmwareLabel = when (firmwareUpdateState) {
                FirmwareUpdateState.Idle -> "Проверить прошивку Sito"
                FirmwareUpdateState.Checking -> "Проверяю прошивку…"
                is FirmwareUpdateState.UpToDate -> "Прошивка Sito актуальна"
                is FirmwareUpdateState.Available -> "Установить Sito ${firmwareUpdateState.release.version}"
                is FirmwareUpdateState.Downloading -> "Скачиваю на телефон · ${firmwareUpdateState.percent}%"
                is FirmwareUpdateState.ReadyForHandoff -> "Установить Sito ${firmwareUpdateState.release.version}"
                is FirmwareUpdateState.WaitingForWifi -> "Подключаю временную сеть Sito…"
                is FirmwareUpdateState.Uploading -> "Передаю в Sito · ${firmwareUpdateState.percent}%"
                is FirmwareUpdateState.Verifying -> "Sito проверяет прошивку…"
                is FirmwareUpdateState.Installing -> "Sito устанавливает прошивку…"
                is FirmwareUpdateState.Reconnecting -> "Sito перезапускается…"
                is FirmwareUpdateState.Complete -> "Sito ${firmwareUpdateState.version} обновлён"
                is FirmwareUpdateState.BootstrapRequired -> "Нужна первая USB‑прошивка"
                is FirmwareUpdateState.Interrupted -> "Продолжить обновление Sito"
                is FirmwareUpdateState.Error -> "Повторить обновление Sito"
            }
            // One callback serves every label. The leading glyph is a check mark only for UpToDate
            // and Complete, and the download glyph for all other states, including errors.
            SitoButton(
                firmwareLabel,
                onCheckFirmwareUpdate,
                Modifier.fillMaxWidth(),
                false,
                enabled = !firmwareBusy,
                leading = if (firmwareUpdateState is FirmwareUpdateState.UpToDate || firmwareUpdateState is FirmwareUpdateState.Complete) SitoGlyph.Check else SitoGlyph.Download,
            )
            // Only states with something to explain get a line below the button. Interrupted and
            // Error show their own message text, and only Error is drawn in sitoCoral.
            val firmwareMessage = when (firmwareUpdateState) {
                is FirmwareUpdateState.UpToDate -> "Установлена версия ${firmwareUpdateState.version}."
                is FirmwareUpdateState.BootstrapRequired -> "Этому Sito один раз нужна USB‑прошивка с безопасным обновлением по Wi‑Fi."
                is FirmwareUpdateState.WaitingForWifi -> "Android попросит подключиться к ${firmwareUpdateState.ssid}. Сеть временная и без интернета."
                is FirmwareUpdateState.Interrupted -> firmwareUpdateState.message
                is FirmwareUpdateState.Error -> firmwareUpdateState.message
                is FirmwareUpdateState.Complete -> "Версия подтверждена после перезапуска."
                else -> null
            }
            // No text row is added when the state has no message, so the spacing below the button
            // collapses.
            if (firmwareMessage != null) {
                Text(
                    firmwareMessage,
                    Modifier.padding(start = 2.dp, top = 8.dp, end = 2.dp),
                    color = if (firmwareUpdateState is FirmwareUpdateState.Error) sitoCoral else sitoSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The clip comes before clickable, so the press ripple stays inside the rounded shape.
            // The padding comes after clickable, so the whole padded box, not just the text,
            // responds to taps and calls onForget.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, sitoCoral.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .clickable(onClick = onForget)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(
                    "Искать другой Sito",
                    color = sitoCoral,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            }

            Text(
                "Обновление приложения",
                Modifier.padding(top = 24.dp, bottom = 10.dp),
                color = sitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            // Only Checking and Downloading disable the app button. ReadyToInstall,
            // PermissionRequired and Error stay tappable and all call onCheckUpdate.
            val appBusy = appUpdateState is AppUpdateState.Checking || appUpdateState is AppUpdateState.Downloading
            // As with firmware, the when has no else, so every AppUpdateState must be listed here.
            val appLabel = when (appUpdateState) {
                AppUpdateState.Idle -> "Проверить обновление приложения"
                AppUpdateState.Checking -> "Проверяю обновление…"
                is AppUpdateState.Downloading -> "Скачиваю обновление · ${appUpdateState.percent}%"
                is AppUpdateState.UpToDate -> "Установлена свежая версия"
                is AppUpdateState.ReadyToInstall -> "Установить Sito ${appUpdateState.versionName}"
                is AppUpdateState.PermissionRequired -> "Разрешить установку обновления"
                is AppUpdateState.Error -> "Повторить проверку обновления"
            }
            // A check mark is shown only for UpToDate; every other state, including Error, shows
            // the download glyph.
            SitoButton(
                appLabel,
                onCheckUpdate,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                false,
                enabled = !appBusy,
                leading = if (appUpdateState is AppUpdateState.UpToDate) SitoGlyph.Check else SitoGlyph.Download,
            )
            // UpToDate, PermissionRequired and Error get an explanatory line below the button.
            // Only the Error text is coloured sitoCoral.
            val appMessage = when (appUpdateState) {
                is AppUpdateState.UpToDate -> "Sito ${appUpdateState.versionName} — обновлений пока нет."
                is AppUpdateState.PermissionRequired -> "Android попросит один раз разрешить установку APK из Sito."
                is AppUpdateState.Error -> appUpdateState.message
                else -> null
            }
            if (appMessage != null) {
                Text(
                    appMessage,
                    Modifier.padding(start = 2.dp, top = 8.dp, end = 2.dp),
                    color = if (appUpdateState is AppUpdateState.Error) sitoCoral else sitoSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Detail texts that count as idle. deviceActivityBannerText hides them and shows the queue status
 * instead. Matching is by exact string equality, so a detail worded even slightly differently
 * elsewhere is not treated as idle.
 */
private val DEVICE_IDLE_DETAILS = setOf(
    "Sito синхронизирован",
    "Время Sito синхронизировано",
    "Память обновлена",
    "Фото сохранено",
    "Запись сохранена"
)

/**
 * Picks the single banner line, with priority in this order: searching; then, when not connected,
 * the pending-moment count or a no-connection line; then, when connected, a live detail, a paused
 * queue, the pending count, or an empty-queue line. A missing diagnostics object counts as zero
 * pending. For example, a disconnected pendant with undeliveredMedia 3 gives "3 момента ждут
 * связи".
 */
fun deviceActivityBannerText(state: BleConnectionState): String {
    val connected = state.phase == BleConnectionState.Phase.CONNECTED
    val connecting = state.phase == BleConnectionState.Phase.SCANNING || state.phase == BleConnectionState.Phase.CONNECTING
    val pendingMoments = state.diagnostics?.undeliveredMedia ?: 0
    return when {
        connecting -> "Ищу Sito рядом…"
        !connected -> if (pendingMoments > 0) {
            pendingMomentsText(pendingMoments)
        } else {
            "Нет связи · соберу моменты, когда телефон будет рядом"
        }
        else -> {
            // Idle or blank details fall through to the queue status.
            val detail = state.detail?.takeIf { it.isNotBlank() && it !in DEVICE_IDLE_DETAILS }
            // A meaningful live detail takes precedence over both the paused-queue flag and the
            // pending count, so ongoing activity hides the queue state while it lasts.
            if (detail != null) {
                userFacingDeviceActivityDetail(detail)
            } else if (state.diagnostics?.queuePausedForWake == true) {
                "Передача отложена · материалы сохранены"
            } else if (pendingMoments > 0) {
                pendingMomentsText(pendingMoments)
            } else {
                "Все материалы переданы · очередь пуста"
            }
        }
    }
}

// Picks the Russian plural form that agrees with the count.
private fun pendingMomentsText(count: Int): String {
    // The checks run in order. 1, 21 and 101 take the first form; 2–4, 22–24 take the second;
    // 11–14, 111–114, 5–20 and 0 take the third. Negative counts give negative remainders, which
    // match neither range, and fall to the third form.
    val moments = when {
        count % 10 == 1 && count % 100 != 11 -> "момент ждёт"
        count % 10 in 2..4 && count % 100 !in 12..14 -> "момента ждут"
        else -> "моментов ждут"
    }
    return "$count $moments связи"
}

/**
 * Maps raw detail strings to banner text, testing the branches top to bottom. Prefix and exact
 * matches for receiving, recording and slow-card messages pass through unchanged. A few texts are
 * reworded, and several error-like patterns collapse to one check-needed line. Any text not
 * matched becomes a generic syncing line, so new detail strings need a branch here to be shown as
 * written.
 */
private fun userFacingDeviceActivityDetail(detail: String): String = when {
    detail.startsWith("Получаю фото") || detail.startsWith("Получаю запись") -> detail
    detail == "Кулон снимает фото" -> "Sito снимает фото"
    detail == "Sito записывает голос" || detail == "Sito завершил запись" || detail == "Sito сохраняет запись" -> detail
    detail == "Карта памяти отвечает медленно" -> detail
    detail.startsWith("Повторяю фото") -> "Повторяю передачу фото"
    detail.startsWith("Запись не получена") -> "Не удалось получить запись"
    detail.startsWith("Кулон:") ||
        detail.contains("неверный размер") ||
        detail.contains("неподдерживаемый формат")
    -> "Нужна проверка Sito"
    else -> "Sito на связи · синхронизирую"
}

/**
 * A compact status pill. Connected wins over connecting, and the disconnected look is used
 * whenever neither flag is set.
 */
@Composable
private fun DeviceStatusChip(connected: Boolean, connecting: Boolean) {
    val label = when {
        connected -> "На связи · рядом"
        connecting -> "Ищу Sito…"
        else -> "Нет связи · соберу позже"
    }
    // The dot is ink-coloured only when connected; searching and disconnected share the soft
    // colour and differ only in label.
    val dot = when {
        connected -> sitoInk
        else -> sitoSoft
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (connected) sitoInk.copy(alpha = 0.05f) else sitoSoft.copy(alpha = 0.13f))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(dot, CircleShape),
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 6.dp),
            color = if (connected) sitoInk else sitoSoft,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The caller's modifier is applied first and the clip, border and padding are chained after it. A
 * weight passed in from the Row therefore still applies.
 */
@Composable
private fun DeviceStatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, sitoLine, RoundedCornerShape(8.dp))
            .padding(14.dp)
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = sitoSoft)
        Text(
            value,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp),
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun DeviceInfoTile(icon: SitoGlyph, label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, sitoLine, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SitoIcon(icon, modifier = Modifier.size(18.dp), tint = sitoInk)
        Column(modifier = Modifier.padding(start = 10.dp)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = sitoSoft)
            // maxLines = 1 keeps a long firmware string from wrapping and making one tile taller
            // than its neighbour.
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * Lays out four equal tiles in two rows, each calling one of the four callbacks. Camera and voice
 * on the top row use the prominent colours.
 */
@Composable
fun AddExperienceSheet(
    onManual: () -> Unit,
    onCamera: () -> Unit,
    onVoice: () -> Unit,
    onGallery: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
    ) {
        Text("Добавить приём", style = MaterialTheme.typography.headlineMedium)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
        ) {
            AddActionTile(
                icon = SitoGlyph.Camera,
                title = "Камера",
                onClick = onCamera,
                modifier = Modifier.weight(1f),
                prominent = true,
            )
            Spacer(Modifier.width(12.dp))
            AddActionTile(
                icon = SitoGlyph.Mic,
                title = "Голосом",
                onClick = onVoice,
                modifier = Modifier.weight(1f),
                prominent = true,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            AddActionTile(
                icon = SitoGlyph.Search,
                title = "Вручную",
                onClick = onManual,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            AddActionTile(
                icon = SitoGlyph.Gallery,
                title = "Из галереи",
                onClick = onGallery,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun AddActionTile(
    icon: SitoGlyph,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier,
    prominent: Boolean = false,
) {
    // Unlike the rest of this file, which uses the sito palette, the tiles take their colours from
    // the MaterialTheme colour scheme.
    val container = if (prominent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val onContainer = if (prominent) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    // Giving the Card itself onClick makes the whole tile tappable. The fixed 132dp height keeps
    // all four tiles the same size whatever their title.
    Card(
        onClick = onClick,
        modifier = modifier.height(132.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
        // SpaceBetween pins the icon to the top and the title to the bottom of the tile.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            SitoIcon(icon, tint = onContainer)
            Text(title, style = MaterialTheme.typography.titleMedium, color = onContainer)
        }
    }
}

// Main frame of the screen: the content below the status bar and the bottom navigation
// row with its floating add button and animated rings.
@Composable
fun ScaffoldFrame(
    active: ExperienceScreen,
    onToday: () -> Unit,
    onDiary: () -> Unit,
    onYou: () -> Unit,
    onAdd: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The same interaction source is passed to the add button's clickable below. Presses therefore
    // feed addPressed, which shrinks the button to 0.9 scale over 120 ms and back. It is
    // remembered so the source survives recomposition.
    val addInteractionSource = remember { MutableInteractionSource() }
    val addPressed by addInteractionSource.collectIsPressedAsState()
    val addScale by animateFloatAsState(
        targetValue = if (addPressed) 0.9f else 1f,
        animationSpec = tween(120),
        label = "addButtonScale",
    )
    // The ring phase runs from 0 to 1 every 2600 ms and then restarts. The easing starts fast and
    // slows toward the end of each cycle.
    val addRingPhase by rememberInfiniteTransition(label = "addButtonRings")
        .animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2_600, easing = CubicBezierEasing(0f, 0f, 0.2f, 1f)),
            ),
            label = "addButtonRingPhase",
        )
    val density = LocalDensity.current
    // Built only when density changes. For a 150° angle, directionX = sin 150° = 0.5 and
    // directionY = −cos 150° ≈ 0.866. For a square of side s, extent = (0.5s + 0.866s) / 2 ≈
    // 0.683s, which is half the square's width projected on that direction, so stops 0 and 1 land
    // on opposite corners. At 132 px the gradient runs from about (20.9, −12.1) to (111.1, 144.1).
    val addGradientBrush = remember(density) {
        with(density) {
            val buttonSize = 66.dp.toPx()
            val angle = Math.toRadians(150.0)
            val directionX = sin(angle).toFloat()
            val directionY = -cos(angle).toFloat()
            val center = buttonSize / 2f
            val extent = (abs(buttonSize * directionX) + abs(buttonSize * directionY)) / 2f
            Brush.linearGradient(
                0f to SitoTitaniumLight,
                0.52f to sitoGold,
                1f to SitoTitaniumShadow,
                start = Offset(center - directionX * extent, center - directionY * extent),
                end = Offset(center + directionX * extent, center + directionY * extent),
            )
        }
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content fills the whole frame below the status bar. The navigation row below is drawn
        // over its bottom edge rather than beside it, so screens must pad their own bottom.
        Box(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) { content() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(sitoPaper)
                .drawBehind {
                    // The line is drawn at half the stroke width from the top, so the full 1dp
                    // hairline stays inside the row's bounds instead of being cut in half at the
                    // edge.
                    val stroke = 1.dp.toPx()
                    drawLine(
                        sitoLine,
                        Offset(0f, stroke / 2f),
                        Offset(size.width, stroke / 2f),
                        stroke,
                    )
                }
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Four slots of equal weight, in this order: You, Diary, the add button, Today.
            Box(Modifier.weight(1f), Alignment.Center) {
                NavAction(SitoGlyph.Person, "Ты", active == ExperienceScreen.YOU, onYou)
            }
            Box(Modifier.weight(1f), Alignment.Center) {
                NavAction(SitoGlyph.Calendar, "Дневник", active == ExperienceScreen.DIARY, onDiary)
            }
            Box(Modifier.weight(1f), Alignment.Center) {
                // The negative offset lifts the add button 18dp above the row's centre. offset
                // does not change the measured size, so the row's height is set by the navigation
                // items, not by the raised button.
                Box(Modifier.size(66.dp).offset(y = (-18).dp), Alignment.Center) {
                    // requiredSize lets the 144dp canvas exceed its 66dp parent while staying
                    // centred on it. The rings can therefore grow well past the button. The
                    // largest radius, 30dp × (0.5 + 1.4) = 57dp, fits inside the canvas's 72dp
                    // half-width.
                    Canvas(Modifier.requiredSize(144.dp)) {
                        // Two rings, half a cycle apart, so one is always partway out. At phase 0
                        // a ring has a 15dp radius and 0.55 alpha. At phase 0.35 it is 29.7dp at
                        // 0.275. From phase 0.7, about 44.4dp, it is fully transparent, so rings
                        // fade out before reaching their largest size.
                        listOf(addRingPhase, (addRingPhase + 0.5f).mod(1f)).forEach { phase ->
                            val alpha = if (phase < 0.7f) 0.55f * (1f - phase / 0.7f) else 0f
                            drawCircle(
                                color = sitoGold,
                                radius = 30.dp.toPx() * (0.5f + 1.4f * phase),
                                alpha = alpha,
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        }
                    }
                    // graphicsLayer comes first, so the shadow, border, clip, gradient and icon
                    // all scale together when pressed. indication = null removes the ripple,
                    // leaving the scale as the only press feedback.
                    Box(
                        modifier = Modifier
                            .size(66.dp)
                            .graphicsLayer {
                                scaleX = addScale
                                scaleY = addScale
                            }
                            .shadow(
                                elevation = 13.dp,
                                shape = CircleShape,
                                clip = false,
                                ambientColor = sitoBronze.copy(alpha = 0.42f),
                                spotColor = sitoBronze.copy(alpha = 0.42f),
                            )
                            .border(3.dp, sitoPaper, CircleShape)
                            .clip(CircleShape)
                            .background(addGradientBrush)
                            .clickable(
                                interactionSource = addInteractionSource,
                                indication = null,
                                onClick = onAdd,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        SitoIcon(
                            glyph = SitoGlyph.Plus,
                            modifier = Modifier.size(31.dp),
                            stroke = 2.6f,
                        )
                    }
                }
            }
            Box(Modifier.weight(1f), Alignment.Center) {
                NavAction(SitoGlyph.Home, "Сегодня", active == ExperienceScreen.TODAY, onToday)
            }
        }
    }
}

/**
 * A fixed 76×58dp tap area, so each item's touch target does not depend on its label length. Only
 * colour and weight change when active.
 */
@Composable
private fun NavAction(icon: SitoGlyph, label: String, active: Boolean, onClick: () -> Unit) {
    Column(
        Modifier
            .width(76.dp)
            .height(58.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        SitoIcon(
            icon,
            Modifier.size(23.dp),
            if (active) sitoInk else sitoSoft,
            2f,
        )
        Text(
            label,
            Modifier.padding(top = 3.dp),
            color = if (active) sitoInk else sitoSoft,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}

/**
 * Compares calendar dates in the device's default time zone. A timestamp from late yesterday can
 * therefore count as today, or not, after the zone changes.
 */
fun Long.isToday(): Boolean =
    Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .toLocalDate() == LocalDate.now()

/**
 * The year is left out, so the same calendar day in different years gives the same label.
 */
fun Long.dayLabel(): String =
    Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
        .format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))

/**
 * Uses a 24-hour clock with two-digit fields, such as "09:05" or "14:30", in the default zone.
 */
fun Long.timeLabel(): String =
    Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .toLocalTime()
        .format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Joins the day label and the time label with a middle dot. Like dayLabel, the result carries no
 * year.
 */
fun Long.dayAndTimeLabel(): String =
    dayLabel() + " · " + timeLabel()

/**
 * Formats the full Russian weekday name and capitalises only its first character.
 */
fun todayWeekdayLabel(): String =
    LocalDate.now()
        .format(DateTimeFormatter.ofPattern("EEEE", Locale("ru")))
        .replaceFirstChar { it.uppercase(Locale.ROOT) }

/**
 * Uses the same day-and-month pattern as dayLabel, but for the current local date.
 */
fun todayShortDateLabel(): String =
    LocalDate.now()
        .format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))

/**
 * Combines weekday and date with a comma, giving the capitalised weekday followed by the day and
 * month.
 */
fun todayFeedLabel(): String =
    todayWeekdayLabel() + ", " + todayShortDateLabel()

// Rounded to one decimal digit first; whole numbers then show without a fraction.
fun Double.rounded(): String {
    // Math.round rounds halves up, so 2.25 gives 22.5 → 23 → 2.3. Values that round to a whole
    // number, such as 2.96 → 30 → 3.0, print as "3"; 2.94 prints as "2.9". Locale.US keeps the
    // decimal point a dot.
    val tenths = Math.round(this * 10) / 10.0
    return if (tenths % 1.0 == 0.0) tenths.roundToInt().toString()
    else String.format(Locale.US, "%.1f", tenths)
}

// Accepts both comma and dot as the decimal separator.
fun String.decimalOrNull(): Double? =
    replace(',', '.').toDoubleOrNull()

// Groups thousands with spaces.
fun Int.spacedNumber(): String =
    String.format(Locale.US, "%,d", this).replace(',', ' ')

/**
 * Minutes are not wrapped into hours: 125 gives "02:05", and 3725 gives "62:05".
 */
fun formatSeconds(seconds: Int): String =
    String.format("%02d:%02d", seconds / 60, seconds % 60)

/**
 * The last digit picks the form, so 21 gives "приём" and 23 gives "приёма", except 11–14, which
 * give "приёмов"; negative counts give a negative remainder and fall through to "приёмов".
 */
fun pluralMeals(count: Int): String {
    // The 11..14 test runs before the last-digit tests, so 11 and 112 give the third form. 101
    // still gives the singular, because 101 % 100 is 1.
    val mod10 = count % 10
    return when {
        count % 100 in 11..14 -> "приёмов"
        mod10 == 1 -> "приём"
        mod10 in 2..4 -> "приёма"
        else -> "приёмов"
    }
}

/**
 * Lists the three pendant values explicitly, unlike label(), which relies on the enum name
 * starting with PENDANT.
 */
fun MealSource.isPendant(): Boolean =
    this == MealSource.PENDANT_PHOTO ||
        this == MealSource.PENDANT_AUDIO ||
        this == MealSource.PENDANT_PHOTO_AUDIO

/**
 * The else branch covers the pendant values and any value not listed, all labelled "Sito".
 */
fun MealSource.shortLabel(): String = when (this) {
    MealSource.MANUAL -> "Вручную"
    MealSource.PHONE_CAMERA -> "Камера"
    MealSource.GALLERY -> "Галерея"
    MealSource.BARCODE -> "Код"
    MealSource.PHONE_VOICE -> "Голос"
    else -> "Sito"
}

/**
 * A name starting with PENDANT gives "Sito" without consulting shortLabel; every other value uses
 * shortLabel's mapping.
 */
fun MealSource.label(): String =
    if (name.startsWith("PENDANT")) "Sito" else shortLabel()

/**
 * Pendant photo sources share one glyph, and pendant audio shares the mic with phone voice. The
 * else branch covers PHONE_CAMERA and any value not listed.
 */
fun MealSource.glyph(): SitoGlyph = when (this) {
    MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO -> SitoGlyph.Pendant
    MealSource.PENDANT_AUDIO, MealSource.PHONE_VOICE -> SitoGlyph.Mic
    MealSource.MANUAL -> SitoGlyph.Edit
    MealSource.GALLERY -> SitoGlyph.Gallery
    MealSource.BARCODE -> SitoGlyph.Grid
    else -> SitoGlyph.Camera
}

/**
 * Audio sources from either device share one colour. The else branch covers the camera, gallery
 * and barcode sources and any other value.
 */
fun MealSource.color(): Color = when (this) {
    MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO -> sitoBronze.copy(alpha = 0.18f)
    MealSource.PENDANT_AUDIO, MealSource.PHONE_VOICE -> sitoCream
    MealSource.MANUAL -> sitoGold.copy(alpha = 0.45f)
    else -> sitoSand.copy(alpha = 0.42f)
}

/**
 * Problem states are coral and waiting or in-progress states bronze; every other status falls to
 * the soft colour.
 */
fun statusColor(status: MealStatus): Color = when (status) {
    MealStatus.NEEDS_CLARIFICATION, MealStatus.FAILED -> sitoCoral
    MealStatus.QUEUED, MealStatus.PROCESSING -> sitoBronze
    else -> sitoSoft
}
