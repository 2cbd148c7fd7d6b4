package com.example.calorielens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand mark with two centered lines, shown for a day without entries.
@Composable
private fun EmptyDay() {
    // The content sits at the top, not vertically centered, with extra top padding separating it
    // from the edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 36.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow uses the same 22.dp rounded shape as the mark, so its outline follows the
        // rounded corners. With a different shape, the shadow's corners would show outside the
        // mark.
        SitoBrandMark(
            modifier = Modifier
                .size(78.dp)
                .shadow(
                    13.dp,
                    RoundedCornerShape(22.dp),
                    ambientColor = sitoInk.copy(alpha = 0.5f),
                    spotColor = sitoInk.copy(alpha = 0.5f),
                ),
            shape = RoundedCornerShape(22.dp),
            iconPadding = 10.dp,
        )
        Text(
            "Здесь пока тихо — и это нормально.",
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, lineHeight = 23.sp),
            modifier = Modifier.padding(top = 16.dp),
        )
        // The 258.dp cap wraps this longer hint into a narrower centered block instead of lines as
        // wide as the screen.
        Text(
            "Когда поешь — нажми + или кнопку на кулоне. Фото или голос сами станут записью, а ты живёшь дальше.",
            color = sitoSoft,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
            modifier = Modifier.padding(top = 6.dp).widthIn(max = 258.dp),
        )
    }
}
