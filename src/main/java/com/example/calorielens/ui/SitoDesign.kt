/*
 * Defines the shared look of the Sito screens: a fixed light colour scheme and type scale
 * installed by SitoTheme, plus small composables built on them. SitoIcon, SitoIconButton and
 * SitoButton all draw glyphs through the private art() table, which pairs each SitoGlyph with a
 * drawable and a short Russian word. Components take palette values directly instead of reading
 * MaterialTheme.colorScheme, so their colours stay the same under any theme. rememberMealThumbnail
 * decodes a meal photo in two passes, first its bounds and then a power-of-two subsample, and
 * caches the bitmap per path.
 */
package com.example.calorielens.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calorielens.R

// The Sito palette: warm paper, dark ink, metal accents. The text colours (Ink, Soft, Bronze,
// Coral) keep at least 4.5:1 against sitoPaper.
val sitoInk = Color(0xFF1D1B18)
/**
 * Secondary text tone: disabled button labels and the source stamp's text.
 */
val sitoSoft = Color(0xFF68625A)
/**
 * Hairline colour: the scheme's outline, the outlined button's border and the source stamp's
 * frame.
 */
val sitoLine = Color(0xFFE3DED5)
/**
 * Background and surface of the scheme, and the label colour on filled ink buttons.
 */
val sitoPaper = Color(0xFFFAF8F4)
/**
 * The scheme's surfaceVariant and the fill of any disabled button.
 */
val sitoFog = Color(0xFFE8E9EA)
val sitoGold = Color(0xFFC8A14B)
/**
 * The scheme's secondary role.
 */
val sitoBronze = Color(0xFF8C5A2E)
/**
 * The scheme's error role.
 */
val sitoCoral = Color(0xFFBF4438)
val SitoTitaniumLight = Color(0xFFEDEBE7)
val SitoTitaniumShadow = Color(0xFF9A958D)
val sitoSand = Color(0xFFB0853E)
val sitoCream = Color(0xFFF4EAD8)
val sitoPositive = Color(0xFF4A8A5A)

/**
 * Maps the palette onto Material roles. Every "on" colour here is ink or paper, so content on any
 * listed role gets one of the two main text tones. Roles not listed keep lightColorScheme's
 * defaults.
 */
private val SitoColors = lightColorScheme(
    primary = sitoInk,
    onPrimary = sitoPaper,
    primaryContainer = sitoGold,
    onPrimaryContainer = sitoInk,
    secondary = sitoBronze,
    onSecondary = sitoPaper,
    background = sitoPaper,
    onBackground = sitoInk,
    surface = sitoPaper,
    onSurface = sitoInk,
    surfaceVariant = sitoFog,
    onSurfaceVariant = sitoInk,
    outline = sitoLine,
    error = sitoCoral,
    onError = sitoPaper,
)

/**
 * Only size, line height and weight are set, and each Typography slot given below replaces
 * Material's style for that slot. For example, sitoText(16, 22, FontWeight.SemiBold) gives 16sp
 * text on 22sp lines.
 */
private fun sitoText(size: Int, lineHeight: Int, weight: FontWeight) =
    TextStyle(fontSize = size.sp, lineHeight = lineHeight.sp, fontWeight = weight)

// Only the styles the screens use; the rest stay Material's.
private val SitoTypography = Typography(
    displayLarge = sitoText(52, 56, FontWeight.Bold),
    headlineLarge = sitoText(30, 36, FontWeight.Bold),
    headlineMedium = sitoText(24, 30, FontWeight.SemiBold),
    headlineSmall = sitoText(20, 26, FontWeight.SemiBold),
    titleLarge = sitoText(20, 26, FontWeight.SemiBold),
    titleMedium = sitoText(16, 22, FontWeight.SemiBold),
    bodyLarge = sitoText(16, 23, FontWeight.Normal),
    bodyMedium = sitoText(14, 20, FontWeight.Normal),
    bodySmall = sitoText(12, 17, FontWeight.Normal),
    labelMedium = sitoText(12, 16, FontWeight.Medium),
    labelSmall = sitoText(11, 14, FontWeight.Medium),
)

/** Sito's light theme. Text and icons with no colour of their own are drawn in sitoInk. */
@Composable
fun SitoTheme(content: @Composable () -> Unit) {
    // The provider sits inside MaterialTheme so it wraps the content directly. Components such as
    // Button still provide their own content colour to their children.
    MaterialTheme(colorScheme = SitoColors, typography = SitoTypography) {
        CompositionLocalProvider(LocalContentColor provides sitoInk, content = content)
    }
}

/**
 * Placeholder art: each glyph is one solid shape (res/drawable-nodpi/sito_glyph_*.png, white on
 * transparent) drawn in the tint, so the caller's colour tells its states apart. The art is
 * solid, so the line weight [stroke] has nothing to set.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun SitoIcon(glyph: SitoGlyph, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current, stroke: Float = 2f) {
    // The caller's modifier comes first, so any size it sets constrains the 24dp added here. That
    // is how SitoIconButton's 20dp and SitoButton's 18dp take effect, while 24dp applies only when
    // the caller sets no size. The drawable is the first half of art().
    Icon(painterResource(glyph.art().first), contentDescription = null, modifier = modifier.size(24.dp), tint = tint)
}

/** An icon button; it shows the glyph's word under the icon, since it has no text of its own. */
@Composable
fun SitoIconButton(glyph: SitoGlyph, onClick: () -> Unit, modifier: Modifier = Modifier, tint: Color = sitoInk) {
    // defaultMinSize keeps at least a 48dp touch target for short words. clip comes before
    // clickable so the ripple follows the 12dp corners. The 2dp padding comes after clickable, so
    // the edge is tappable too.
    Column(
        modifier
            .defaultMinSize(48.dp, 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This 20dp overrides SitoIcon's own 24dp and leaves room for the word below.
        SitoIcon(glyph, Modifier.size(20.dp), tint)
        // Keeps the word on one unwrapped line. With the default overflow, anything beyond the
        // available width is clipped.
        Text(glyph.art().second, color = tint, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1, softWrap = false)
    }
}

/**
 * Filled ink button, or an outlined one when [primary] is false. It fills the width unless
 * [wrapContent]; [dense] makes it lower. A disabled button turns fog grey with soft text.
 */
@Composable
fun SitoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    leading: SitoGlyph? = null,
    trailing: SitoGlyph? = null,
    dense: Boolean = false,
    wrapContent: Boolean = false,
) {
    // Height is 54dp, or 44dp when dense. The disabled colours replace both container and content,
    // but the border does not depend on enabled, so a disabled outlined button keeps its sitoLine
    // edge around the fog fill.
    Button(
        onClick = onClick,
        modifier = (if (wrapContent) modifier else modifier.fillMaxWidth()).height(if (dense) 44.dp else 54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) sitoInk else sitoPaper,
            contentColor = if (primary) sitoPaper else sitoInk,
            disabledContainerColor = sitoFog,
            disabledContentColor = sitoSoft,
        ),
        border = if (primary) null else BorderStroke(1.dp, sitoLine),
        contentPadding = PaddingValues(horizontal = if (dense) 14.dp else 16.dp),
    ) {
        // SitoIcon's tint defaults to the content colour Button provides, so leading and trailing
        // glyphs follow the enabled and disabled colours of the text. The 18dp overrides the 24dp
        // default.
        leading?.let { SitoIcon(it, Modifier.padding(end = 8.dp).size(18.dp)) }
        // One ellipsized line keeps a long label from growing the fixed-height button.
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing?.let { SitoIcon(it, Modifier.padding(start = 8.dp).size(18.dp)) }
    }
}

/**
 * The Sito mark: its art inset by [iconPadding] in a clipped ink tile.
 */
@Composable
fun SitoBrandMark(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(12.dp), iconPadding: Dp = 10.dp) {
    // Order matters here: clip then background paints the ink tile in the shape, and the padding
    // after it insets only the image. For example, a 48dp mark with the default 10dp leaves 28dp
    // for the art, which fillMaxSize then fills.
    Box(modifier.clip(shape).background(sitoInk).padding(iconPadding)) {
        Image(painterResource(R.drawable.sito_brand_mark), contentDescription = "Sito", modifier = Modifier.fillMaxSize())
    }
}

/** A small outlined label that names where a meal came from. */
@Composable
fun SourceStamp(text: String, modifier: Modifier = Modifier) {
    // The border is drawn before the padding, so the frame encloses 5dp of horizontal and 1dp of
    // vertical space around the text.
    Text(
        text,
        modifier
            .border(1.dp, sitoLine, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = sitoSoft,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * The meal photo decoded at thumbnail size, remembered per path. Null when there is no path or
 * the file cannot be decoded.
 */
@Composable
fun rememberMealThumbnail(photoPath: String?): ImageBitmap? = remember(photoPath) {
    // A null path yields null without touching the disk. remember(photoPath) decodes again only
    // when the path changes, so a file rewritten under the same path keeps the earlier bitmap.
    photoPath?.let { path ->
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass fills only outWidth and outHeight and returns no bitmap. If the file
        // cannot be read, those values are not positive, the loop below leaves sample at 1, and
        // the second decode returns null.
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Doubles sample while one more halving would still leave the shorter side at least
        // THUMBNAIL_PIXELS. For a 4032x3024 photo: 1512, then 756, then 378 pass the test, but 189
        // does not, so sample stops at 8 and the short side decodes to 378px. A short side under
        // 384 keeps sample at 1.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMBNAIL_PIXELS) sample *= 2
        // Decodes with that subsample. A failed decode returns null, and ?. passes that null on as
        // the result.
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    }
}

/**
 * After the loop, the decoded shorter side lies between this value and just under twice it, unless
 * the photo is already smaller.
 */
private const val THUMBNAIL_PIXELS = 192

// Each glyph's placeholder shape and the short word an icon button shows for it.
private fun SitoGlyph.art(): Pair<Int, String> = when (this) {
    // This when is an expression with no else, so it must cover every SitoGlyph case, and a new
    // glyph needs an entry here before the code compiles. Callers use .first for the drawable and
    // .second for the word.
    SitoGlyph.Back -> R.drawable.sito_glyph_back to "Назад"
    SitoGlyph.Close -> R.drawable.sito_glyph_close to "Закрыть"
    SitoGlyph.More -> R.drawable.sito_glyph_more to "Ещё"
    SitoGlyph.Settings -> R.drawable.sito_glyph_settings to "Настройки"
    SitoGlyph.Camera -> R.drawable.sito_glyph_camera to "Камера"
    SitoGlyph.CameraOff -> R.drawable.sito_glyph_cameraoff to "Без камеры"
    SitoGlyph.Mic -> R.drawable.sito_glyph_mic to "Голос"
    SitoGlyph.Search -> R.drawable.sito_glyph_search to "Поиск"
    SitoGlyph.Gallery -> R.drawable.sito_glyph_gallery to "Галерея"
    SitoGlyph.Plus -> R.drawable.sito_glyph_plus to "Добавить"
    SitoGlyph.Home -> R.drawable.sito_glyph_home to "Главная"
    SitoGlyph.Calendar -> R.drawable.sito_glyph_calendar to "Календарь"
    SitoGlyph.Book -> R.drawable.sito_glyph_book to "Дневник"
    SitoGlyph.Person -> R.drawable.sito_glyph_person to "Профиль"
    SitoGlyph.Chevron -> R.drawable.sito_glyph_chevron to "Далее"
    SitoGlyph.Edit -> R.drawable.sito_glyph_edit to "Изменить"
    SitoGlyph.Trash -> R.drawable.sito_glyph_trash to "Удалить"
    SitoGlyph.Battery -> R.drawable.sito_glyph_battery to "Заряд"
    SitoGlyph.Bluetooth -> R.drawable.sito_glyph_bluetooth to "Bluetooth"
    SitoGlyph.Bell -> R.drawable.sito_glyph_bell to "Уведомления"
    SitoGlyph.Shield -> R.drawable.sito_glyph_shield to "Защита"
    SitoGlyph.Download -> R.drawable.sito_glyph_download to "Скачать"
    SitoGlyph.Pendant -> R.drawable.sito_glyph_pendant to "Кулон"
    SitoGlyph.Check -> R.drawable.sito_glyph_check to "Готово"
    SitoGlyph.Alert -> R.drawable.sito_glyph_alert to "Внимание"
    SitoGlyph.Play -> R.drawable.sito_glyph_play to "Слушать"
    SitoGlyph.Spark -> R.drawable.sito_glyph_spark to "Подсказка"
    SitoGlyph.Grid -> R.drawable.sito_glyph_grid to "Сетка"
    SitoGlyph.LinkOff -> R.drawable.sito_glyph_linkoff to "Отвязать"
    SitoGlyph.Sliders -> R.drawable.sito_glyph_sliders to "Настроить"
    SitoGlyph.Flash -> R.drawable.sito_glyph_flash to "Вспышка"
    SitoGlyph.Rotate -> R.drawable.sito_glyph_rotate to "Повернуть"
    SitoGlyph.Minus -> R.drawable.sito_glyph_minus to "Убрать"
    SitoGlyph.Target -> R.drawable.sito_glyph_target to "Цель"
    SitoGlyph.Lock -> R.drawable.sito_glyph_lock to "Замок"
    SitoGlyph.Barcode -> R.drawable.sito_glyph_barcode to "Штрихкод"
    SitoGlyph.Utensils -> R.drawable.sito_glyph_utensils to "Еда"
}
