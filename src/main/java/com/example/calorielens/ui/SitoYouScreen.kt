/*
 * Builds the You tab as a scrollable column with a small heading, the account name and five hub
 * rows, each passing its tap to a callback from the caller. YouExperience wires the rows inside
 * ScaffoldFrame, and YouHubRow draws one row: an icon tile, a title, a one-line detail and a
 * chevron, followed by a divider. The screen keeps no state of its own. The pendant row's detail
 * is worked out from pendantState during composition, so a new connection state changes that line.
 */
package com.example.calorielens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calorielens.ble.BleConnectionState

// You screen: the account name and the way to the goal, habits, the pendant, data and privacy and
// the personal products.
@Composable
fun YouExperience(
    accountName: String?,
    onTodayClick: () -> Unit,
    onDiaryClick: () -> Unit,
    onGoalOpen: () -> Unit,
    onHabitsOpen: () -> Unit,
    onDeviceClick: () -> Unit,
    onDataClick: () -> Unit,
    onProductsClick: () -> Unit,
    onAddRequested: () -> Unit,
    pendantState: BleConnectionState,
) {
    // You is the current tab, so its own tab action does nothing.
    ScaffoldFrame(
        active = ExperienceScreen.YOU,
        onToday = onTodayClick,
        onDiary = onDiaryClick,
        onYou = {},
        onAdd = onAddRequested,
    ) {
        // The scroll modifier comes before padding, so the padding sits inside the scrolled
        // content and moves with it. The bottom padding is larger than the other sides, which
        // leaves empty space under the last row.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 112.dp),
        ) {
            Text("Ты", color = sitoSoft, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
            // A null, empty or whitespace-only name shows the fixed fallback. For example, "  "
            // fails isNotBlank, so takeIf returns null and the elvis picks the fallback label.
            Text(
                accountName?.takeIf { it.isNotBlank() } ?: "Без имени",
                modifier = Modifier.padding(top = 1.dp, bottom = 20.dp),
                style = MaterialTheme.typography.headlineLarge,
            )
            YouHubRow(SitoGlyph.Target, "Моя цель", "Дневной ориентир и БЖУ", onGoalOpen)
            YouHubRow(SitoGlyph.Spark, "Привычки", "Что Sito запомнил о твоих продуктах", onHabitsOpen)
            // This is the only row whose detail text is computed rather than fixed; it follows
            // pendantState.
            YouHubRow(SitoGlyph.Pendant, "Кулон Sito", deviceActivityBannerText(pendantState), onDeviceClick)
            YouHubRow(SitoGlyph.Shield, "Данные и приватность", "Записи, фото, голос и согласия", onDataClick)
            YouHubRow(SitoGlyph.Utensils, "Мои продукты", "Свои продукты и блюда для ручного ввода", onProductsClick)
        }
    }
}

// One hub entry: the whole row is the tap target.
@Composable
private fun YouHubRow(glyph: SitoGlyph, title: String, detail: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 14dp vertical padding is part of the tap area and of
    // the ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).background(sitoInk.copy(alpha = .05f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { SitoIcon(glyph, Modifier.size(20.dp), tint = sitoInk) }
        // weight(1f) gives the text column all the width left after the 40dp tile and the chevron,
        // which keeps the chevron at the right edge. With one line and an ellipsis, a long detail
        // is cut off instead of pushing the chevron out.
        Column(Modifier.padding(start = 14.dp).weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                detail,
                color = sitoSoft,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        SitoIcon(SitoGlyph.Chevron, Modifier.size(16.dp), tint = sitoSoft)
    }
    // The divider sits outside the Row, so it is not part of the tap target, and every row, the
    // last one included, ends with one.
    HorizontalDivider(color = sitoLine)
}
