/*
 * Renders a settings card that explains, with three small diagrams, how a message reaches a
 * contact. It can go phone to phone, be handed along by helpers, or continue through the internet
 * once a helper gets online. NearbyHelpSchemes stacks the three schemes with dividers and a
 * closing bold line. It passes each scheme a number, title, ordered step labels and a hint to
 * NearbyRouteScheme. NearbyRouteScheme draws one box per label on a Canvas, links neighbours with
 * dashed arrows, then prints the labels in equal-width cells so each sits under its box. The
 * scheme number also acts as a switch: number 3 gets a cloud at its second step and no envelopes
 * on its arrows.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Each uiText call pairs a string resource with Russian fallback text, and the result is passed
 * straight into the scheme as plain strings.
 */
@Composable
fun NearbyHelpSchemes() {
    SettingsCard {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Two labels give two canvas segments and a single arrow between them.
            NearbyRouteScheme(
                number = 1,
                title = uiText(R.string.copy_5584634449ca, "Рядом — напрямую"),
                labels = listOf(uiText(R.string.copy_f9e361994e7b, "Ты"), uiText(R.string.copy_3e11bacc901c, "Свой")),
                hint = uiText(R.string.copy_b22cb4ddef47, "Wi-Fi Direct соединяет телефоны. Роутер и интернет не нужны."),
            )
            // The same faint divider separates each pair of schemes, drawn in the diagram ink at
            // 15% opacity.
            HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
            // Both helper steps reuse one resource, so the diagram gets four boxes and three
            // arrows, with the two middle boxes sharing the middle fill.
            NearbyRouteScheme(
                number = 2,
                title = uiText(R.string.copy_75c5f4bf761d, "Через помощников"),
                labels = listOf(
                    uiText(R.string.copy_f9e361994e7b, "Ты"),
                    uiText(R.string.copy_b798a37544b6, "Помощник"),
                    uiText(R.string.copy_b798a37544b6, "Помощник"),
                    uiText(R.string.copy_3e11bacc901c, "Свой"),
                ),
                hint = uiText(R.string.copy_640c407e3919, "При встречах посылка переходит дальше. Помощники могут быть незнакомыми и встречаться в разное время."),
            )
            HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
            // NearbyRouteScheme checks number == 3 to draw a cloud at index 1, so the internet
            // label must stay second in this list or the cloud lands on another step.
            NearbyRouteScheme(
                number = 3,
                title = uiText(R.string.copy_c97095b94b80, "Помощник вышел в интернет"),
                labels = listOf(
                    uiText(R.string.copy_b798a37544b6, "Помощник"),
                    uiText(R.string.copy_eb9b40bded43, "Интернет"),
                    uiText(R.string.copy_3e11bacc901c, "Свой"),
                ),
                hint = uiText(R.string.copy_6f4c1ad319d3, "Зашифрованная посылка продолжит путь через сервер."),
            )
            HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
            // Summary line under all schemes, bold and in the small body style.
            Text(
                text = uiText(R.string.copy_efbdf7f41148, "Текст зашифрован · Нет пути — ждёт"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws one numbered route. The canvas and the label row both split the width into labels.size
 * equal parts, which keeps each box aligned with its label. An empty list draws no shapes and no
 * labels.
 */
@Composable
private fun NearbyRouteScheme(
    number: Int,
    title: String,
    labels: List<String>,
    hint: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "$number. $title",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // Fixed 90 dp height; the 70 dp boxes below are centred in it.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp),
        ) {
            // For example, 300 px wide with 3 labels gives 100 px segments.
            val segmentWidth = size.width / labels.size
            // Boxes are at most 38 dp wide but shrink to 47% of a segment on narrow screens. At
            // density 1 with 100 px segments, min(38, 47) gives 38 px.
            val boxWidth = minOf(38.dp.toPx(), segmentWidth * 0.47f)
            val boxHeight = 70.dp.toPx()
            // Centres the box vertically: (90 − 70) / 2 leaves a 10 dp margin above and below.
            val top = (size.height - boxHeight) / 2f
            val strokePx = 2.dp.toPx()
            val stroke = Stroke(width = strokePx)
            // The label text is not drawn here; only its position in the list matters.
            labels.forEachIndexed { index, _ ->
                val centerX = segmentWidth * (index + 0.5f)
                if (number == 3 && index == 1) {
                    // Scheme 3 shows a cloud instead of a box at the second step.
                    val cloudWidth = boxWidth * 1.90f
                    val cloudHeight = boxHeight * 0.74f
                    val cloudLeft = centerX - cloudWidth / 2f
                    val cloudTop = top + boxHeight * 0.12f
                    // The base sits at 86% of the cloud height, leaving the flat bottom above the
                    // box's lower edge.
                    val cloudBottom = cloudTop + cloudHeight * 0.86f
                    // Four cubic curves go from the lower left up over three bumps to the lower
                    // right, and close() draws the flat base. Control points past 0 and 1 of the
                    // width make the side bumps bulge beyond the nominal cloud edges.
                    val path = Path().apply {
                        moveTo(cloudLeft + cloudWidth * 0.20f, cloudBottom)
                        cubicTo(
                            cloudLeft - cloudWidth * 0.05f,
                            cloudTop + cloudHeight * 0.85f,
                            cloudLeft - cloudWidth * 0.08f,
                            cloudTop + cloudHeight * 0.39f,
                            cloudLeft + cloudWidth * 0.18f,
                            cloudTop + cloudHeight * 0.35f,
                        )
                        cubicTo(
                            cloudLeft + cloudWidth * 0.14f,
                            cloudTop + cloudHeight * 0.05f,
                            cloudLeft + cloudWidth * 0.49f,
                            cloudTop - cloudHeight * 0.05f,
                            cloudLeft + cloudWidth * 0.59f,
                            cloudTop + cloudHeight * 0.23f,
                        )
                        cubicTo(
                            cloudLeft + cloudWidth * 0.78f,
                            cloudTop + cloudHeight * 0.08f,
                            cloudLeft + cloudWidth * 0.95f,
                            cloudTop + cloudHeight * 0.28f,
                            cloudLeft + cloudWidth * 0.90f,
                            cloudTop + cloudHeight * 0.46f,
                        )
                        cubicTo(
                            cloudLeft + cloudWidth * 1.10f,
                            cloudTop + cloudHeight * 0.58f,
                            cloudLeft + cloudWidth * 1.02f,
                            cloudTop + cloudHeight * 0.88f,
                            cloudLeft + cloudWidth * 0.80f,
                            cloudBottom,
                        )
                        close()
                    }
                    // Fill first, then the outline, so the ink edge stays on top.
                    drawPath(path, numberBackground)
                    drawPath(path, numberInk, style = stroke)
                } else {
                    val left = centerX - boxWidth / 2f
                    // The last box is blue and the first is paper, with middle steps in the
                    // background colour. With a single label, index 0 is also lastIndex, so blue
                    // wins because that branch is checked first.
                    val fill = when {
                        index == labels.lastIndex -> numberBlue
                        index == 0 -> numberPaper
                        else -> numberBackground
                    }
                    drawRoundRect(
                        color = fill,
                        topLeft = Offset(left, top),
                        size = Size(boxWidth, boxHeight),
                        cornerRadius = CornerRadius(8.dp.toPx()),
                    )
                    // Outline drawn after the fill with the same rect and corners.
                    drawRoundRect(
                        color = numberInk,
                        topLeft = Offset(left, top),
                        size = Size(boxWidth, boxHeight),
                        cornerRadius = CornerRadius(8.dp.toPx()),
                        style = stroke,
                    )
                    // Short bar near the box top, spanning 32% of the box width.
                    drawLine(
                        numberInk,
                        Offset(centerX - boxWidth * 0.16f, top + 7.dp.toPx()),
                        Offset(centerX + boxWidth * 0.16f, top + 7.dp.toPx()),
                        strokePx,
                    )
                }
                // Only boxes with a right neighbour get an arrow, so n labels give n − 1 arrows.
                if (index < labels.lastIndex) {
                    // 0.62 box widths clears the box half-width of 0.5 plus a small gap. From the
                    // cloud it uses 1.10, past its 0.95 half-width. Example: centerX 50, boxWidth
                    // 38 gives a start of 73.56.
                    val arrowStart = centerX + boxWidth * if (number == 3 && index == 1) 1.10f else 0.62f
                    // Measured back from the next box centre. The check is index == 0 because, in
                    // scheme 3, the cloud is the box that follows index 0.
                    val arrowEnd = centerX + segmentWidth - boxWidth * if (number == 3 && index == 0) 1.10f else 0.62f
                    // The arrow runs at 67% of the height, below the middle.
                    val y = size.height * 0.67f
                    drawLine(
                        numberInk,
                        Offset(arrowStart, y),
                        Offset(arrowEnd, y),
                        strokePx,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        ),
                    )
                    // Open chevron reaching 5 dp back and 4 dp to each side of the tip.
                    val pen = Path().apply {
                        moveTo(arrowEnd - 5.dp.toPx(), y - 4.dp.toPx())
                        lineTo(arrowEnd, y)
                        lineTo(arrowEnd - 5.dp.toPx(), y + 4.dp.toPx())
                    }
                    drawPath(pen, numberInk, style = stroke)
                    // The envelope stamp marks a hand-off between devices and is left off every
                    // arrow in scheme 3.
                    if (number != 3) {
                        val stampTop = top + 15.dp.toPx()
                        // Capped at 22 dp but never more than 90% of the arrow length, so it fits
                        // short arrows.
                        val stampWidth = minOf(22.dp.toPx(), (arrowEnd - arrowStart) * 0.9f)
                        val stampHeight = stampWidth * 0.65f
                        // Centred over the arrow's midpoint.
                        val stampLeft = (arrowStart + arrowEnd) / 2f - stampWidth / 2f
                        drawRoundRect(
                            color = numberBackground,
                            topLeft = Offset(stampLeft, stampTop),
                            size = Size(stampWidth, stampHeight),
                            cornerRadius = CornerRadius(2.dp.toPx()),
                        )
                        drawRoundRect(
                            color = numberInk,
                            topLeft = Offset(stampLeft, stampTop),
                            size = Size(stampWidth, stampHeight),
                            cornerRadius = CornerRadius(2.dp.toPx()),
                            style = stroke,
                        )
                        // Envelope flap: a V from the top-left corner down to 60% of the height at
                        // the centre, then up to the top-right corner (midpoint plus half the
                        // width).
                        drawPath(
                            Path().apply {
                                moveTo(stampLeft, stampTop)
                                lineTo((arrowStart + arrowEnd) / 2f, stampTop + stampHeight * 0.60f)
                                lineTo((arrowStart + arrowEnd) / 2f + stampWidth / 2f, stampTop)
                            },
                            numberInk,
                            style = stroke,
                        )
                    }
                }
            }
        }
        // Equal weights give each label the same width as its canvas segment, so the text centres
        // under its box.
        Row(modifier = Modifier.fillMaxWidth()) {
            labels.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Muted explanatory text under the labels.
        Text(
            text = hint,
            color = SettingsMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
