package com.example.calorielens.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.collections.listOf
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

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
    // The same source feeds clickable, so presses drive the scale to 0.9 with no ripple.
    val addInteractionSource = remember { MutableInteractionSource() }
    val addPressed by addInteractionSource.collectIsPressedAsState()
    val addScale by animateFloatAsState(
        targetValue = if (addPressed) 0.9f else 1f,
        animationSpec = tween(120),
        label = "addButtonScale",
    )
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
    // Keyed on density because the offsets are in pixels. They assume the 66.dp button size used
    // below.
    val addGradientBrush = remember(density) {
        with(density) {
            val buttonSize = 66.dp.toPx()
            // The angle is measured clockwise from straight up, so 150° runs from upper left to
            // lower right.
            val angle = Math.toRadians(150.0)
            val directionX = sin(angle).toFloat()
            val directionY = -cos(angle).toFloat()
            val center = buttonSize / 2f
            // Extent is half the square's projection onto the gradient direction, so the stops
            // span the full button. At density 1: 66px, sin 150° = 0.5, -cos 150° ≈ 0.866, extent
            // = (33 + 57.2) / 2 ≈ 45.1, giving a start near (10.5, -6.0) and an end near (55.5,
            // 72.0).
            val extent = (abs(buttonSize * directionX) + abs(buttonSize * directionY)) / 2f
            Brush.linearGradient(
                0f to SitoTitaniumLight,
                0.52f to SitoGold,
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
        Box(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) { content() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(SitoPaper)
                .drawBehind {
                    // Centring the line at stroke / 2 keeps its full width inside the top edge.
                    // Because it comes before navigationBarsPadding, it sits at the top of the
                    // whole bar.
                    val stroke = 1.dp.toPx()
                    drawLine(
                        SitoLine,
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
            // Four equal slots hold You, Diary, the add button and Today, in that order.
            Box(Modifier.weight(1f), Alignment.Center) {
                NavAction(SitoGlyph.Person, "Ты", active == ExperienceScreen.YOU, onYou)
            }
            Box(Modifier.weight(1f), Alignment.Center) {
                NavAction(SitoGlyph.Calendar, "Дневник", active == ExperienceScreen.DIARY, onDiary)
            }
            Box(Modifier.weight(1f), Alignment.Center) {
                // The negative offset lifts the add button 18.dp above the bar.
                Box(Modifier.size(66.dp).offset(y = (-18).dp), Alignment.Center) {
                    // requiredSize lets the canvas exceed the 66.dp parent. The largest ring
                    // radius is 30.dp × 1.9 = 57.dp, which fits within its 72.dp half-width.
                    Canvas(Modifier.requiredSize(144.dp)) {
                        // The second ring trails by half a cycle. mod keeps it in [0, 1), so phase
                        // 0.8 gives 0.3.
                        listOf(addRingPhase, (addRingPhase + 0.5f).mod(1f)).forEach { phase ->
                            val alpha = if (phase < 0.7f) 0.55f * (1f - phase / 0.7f) else 0f
                            drawCircle(
                                color = SitoGold,
                                radius = 30.dp.toPx() * (0.5f + 1.4f * phase),
                                alpha = alpha,
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        }
                    }
                    // graphicsLayer comes first so the press scale also shrinks the shadow and
                    // border. The shadow precedes clip so it is not cut off.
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
                                ambientColor = SitoBronze.copy(alpha = 0.42f),
                                spotColor = SitoBronze.copy(alpha = 0.42f),
                            )
                            .border(3.dp, SitoPaper, CircleShape)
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
