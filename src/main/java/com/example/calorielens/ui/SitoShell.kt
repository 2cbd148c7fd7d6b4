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
    val isConnected = bleState.phase == BleConnectionState.Phase.CONNECTED
    // Scanning and connecting both count as busy; the action button's label, icon and callback all
    // depend on this flag together with isConnected.
    val isBusy = bleState.phase == BleConnectionState.Phase.SCANNING || bleState.phase == BleConnectionState.Phase.CONNECTING
    // Diagnostics may be null. Every value derived from them below falls back to "—" in that case
    // rather than showing a stale or zero reading.
    val diagnostics = bleState.diagnostics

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
            HorizontalDivider(color = SitoLine)
            // A reported 87 renders as "87%". Null diagnostics or a null percentage both render
            // "—".
            val battery = diagnostics?.batteryPercent?.let { "$it%" } ?: "—"
            // A missing card takes precedence over any reported free space. Free space is shown
            // only when the card is available and sdFreeMb is non-null (512 gives "512 МБ"). An
            // available card with unknown size shows "Готова".
            val memory = when {
                diagnostics == null -> "—"
                !diagnostics.sdAvailable -> "Нет карты"
                diagnostics.sdFreeMb != null -> "${diagnostics.sdFreeMb} МБ"
                else -> "Готова"
            }
            Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                DeviceStatCard("Заряд", battery, Modifier.weight(1f))
                DeviceStatCard("Память", memory, Modifier.weight(1f))
            }
            // The banner text comes from the full connection state. The icon switches to a check
            // only when connected.
            val activity = deviceActivityBannerText(bleState)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(SitoInk.copy(alpha = 0.05f))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SitoIcon(if (isConnected) SitoGlyph.Check else SitoGlyph.Bluetooth, Modifier.size(18.dp), SitoSoft, stroke = 2.2f)
                Text(
                    activity,
                    Modifier.padding(start = 10.dp),
                    color = SitoSoft,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
                )
            }
            val actionLabel = when {
                isConnected -> "Отключить Sito"
                isBusy -> "Ищу Sito…"
                else -> "Подключить Sito"
            }
            // While scanning or connecting, the button routes to onDisconnect, not onConnect. A
            // tap during a search therefore never starts a second connect attempt.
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
                color = SitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            val firmwareValue = diagnostics?.firmware ?: "—"
            // This tile reports only whether the card is available. Free space appears in the
            // Память card above.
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
                color = SitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            // In-flight states disable the firmware button. Idle, UpToDate, Available,
            // ReadyForHandoff, BootstrapRequired, Interrupted, Error and Complete leave it
            // enabled. In those states the single onCheckFirmwareUpdate callback covers checking,
            // installing, resuming and retrying.
            val firmwareBusy = firmwareUpdateState is FirmwareUpdateState.Checking ||
                firmwareUpdateState is FirmwareUpdateState.Downloading ||
                firmwareUpdateState is FirmwareUpdateState.WaitingForWifi ||
                firmwareUpdateState is FirmwareUpdateState.Uploading ||
                firmwareUpdateState is FirmwareUpdateState.Verifying ||
                firmwareUpdateState is FirmwareUpdateState.Installing ||
                firmwareUpdateState is FirmwareUpdateState.Reconnecting
            // This when is used as an expression with no else branch, so it compiles only while
            // every FirmwareUpdateState case is listed. A new state forces a new label here. Idle
            // and Checking are matched by equality, the rest by type.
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
            // Available and ReadyForHandoff share the same install label. UpToDate and Complete
            // are the only states that show the check icon.
            SitoButton(
                firmwareLabel,
                onCheckFirmwareUpdate,
                Modifier.fillMaxWidth(),
                false,
                enabled = !firmwareBusy,
                leading = if (firmwareUpdateState is FirmwareUpdateState.UpToDate || firmwareUpdateState is FirmwareUpdateState.Complete) SitoGlyph.Check else SitoGlyph.Download,
            )
            // Only states with something to explain get a line below the button. Interrupted and
            // Error show their own message text, and only Error is drawn in SitoCoral.
            val firmwareMessage = when (firmwareUpdateState) {
                is FirmwareUpdateState.UpToDate -> "Установлена версия ${firmwareUpdateState.version}."
                is FirmwareUpdateState.BootstrapRequired -> "Этому Sito один раз нужна USB‑прошивка с безопасным обновлением по Wi‑Fi."
                is FirmwareUpdateState.WaitingForWifi -> "Android попросит подключиться к ${firmwareUpdateState.ssid}. Сеть временная и без интернета."
                is FirmwareUpdateState.Interrupted -> firmwareUpdateState.message
                is FirmwareUpdateState.Error -> firmwareUpdateState.message
                is FirmwareUpdateState.Complete -> "Версия подтверждена после перезапуска."
                else -> null
            }
            if (firmwareMessage != null) {
                Text(
                    firmwareMessage,
                    Modifier.padding(start = 2.dp, top = 8.dp, end = 2.dp),
                    color = if (firmwareUpdateState is FirmwareUpdateState.Error) SitoCoral else SitoSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The whole bordered box is the tap target for onForget. Clipping before clickable
            // keeps the ripple inside the rounded corners.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, SitoCoral.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .clickable(onClick = onForget)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(
                    "Искать другой Sito",
                    color = SitoCoral,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            }

            Text(
                "Обновление приложения",
                Modifier.padding(top = 24.dp, bottom = 10.dp),
                color = SitoSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            // Only Checking and Downloading disable the app button. PermissionRequired and Error
            // stay tappable, so onCheckUpdate also serves as the permission and retry action.
            val appBusy = appUpdateState is AppUpdateState.Checking || appUpdateState is AppUpdateState.Downloading
            // Like the firmware label, this when must list every AppUpdateState case to compile. A
            // new state needs its own label here.
            val appLabel = when (appUpdateState) {
                AppUpdateState.Idle -> "Проверить обновление приложения"
                AppUpdateState.Checking -> "Проверяю обновление…"
                is AppUpdateState.Downloading -> "Скачиваю обновление · ${appUpdateState.percent}%"
                is AppUpdateState.UpToDate -> "Установлена свежая версия"
                is AppUpdateState.ReadyToInstall -> "Установить Sito ${appUpdateState.versionName}"
                is AppUpdateState.PermissionRequired -> "Разрешить установку обновления"
                is AppUpdateState.Error -> "Повторить проверку обновления"
            }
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
            // Only the Error text is coloured SitoCoral.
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
                    color = if (appUpdateState is AppUpdateState.Error) SitoCoral else SitoSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

private val DEVICE_IDLE_DETAILS = setOf(
    "Sito синхронизирован",
    "Время Sito синхронизировано",
    "Память обновлена",
    "Фото сохранено",
    "Запись сохранена"
)
