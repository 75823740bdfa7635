/*
 * Renders a settings row that shows the current chat wallpaper's title and, when tapped, opens a
 * dialog listing every ChatWallpaperChoice entry. The selection is read through
 * WallpaperSelection, which is bound to the application context only when that context changes.
 * The dialog's open flag is kept in rememberSaveable state. Picking an entry, by tapping either
 * its card or its button, passes it to WallpaperSelection.save and closes the dialog. Each card
 * shows a preview bitmap when one exists, otherwise a drawn glyph for Custom or a plain swatch,
 * and the active choice gets a drawn radio mark.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

@Composable
fun WallpaperSetting() {
    val context = LocalContext.current
    // bind, save and previewBitmap all receive the application context rather than the activity
    // context, and it is also the key for the remember below.
    val appContext = context.applicationContext
    // Because bind runs inside remember keyed on appContext, it runs again only if a different
    // application context arrives, not on every recomposition.
    val selection = remember(appContext) { WallpaperSelection.also { it.bind(appContext) } }
    // Each card compares itself with this single value, and since entries of an enum are distinct,
    // at most one card is drawn as active.
    val selected = selection.current
    // rememberSaveable keeps the open or closed flag across configuration changes, so a dialog
    // that was open before a rotation is shown again afterwards.
    val dialog = rememberSaveable { mutableStateOf(false) }

    // The whole row acts as one button, and clicking anywhere on it only opens the dialog; it
    // never changes the selection.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { dialog.value = true }
            .padding(16.dp)
            .testTag("wallpaper-settings"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(uiText(R.string.copy_0d0cf5acd7af, "Фон переписки"), style = MaterialTheme.typography.titleMedium)
            Text(
                selected.title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text("▧", style = MaterialTheme.typography.headlineMedium)
    }

    // The dialog is in the composition only while this flag is true, and the dismiss callback, the
    // close button and every selection path set it back to false.
    if (dialog.value) {
        NumberDialog(onDismiss = { dialog.value = false }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .safeDrawingPadding()
                    .padding(12.dp),
                shape = RoundedCornerShape(24.dp, 17.dp, 23.dp, 18.dp),
                border = BorderStroke(1.5.dp, numberInk)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            uiText(R.string.copy_45899656422a, "За разговорами"),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.headlineSmall
                        )
                        // Closes the dialog without saving, so the previous selection stays in
                        // place.
                        IconButton(onClick = { dialog.value = false }) { WallpaperSettingCloseIcon() }
                    }
                    Text(
                        uiText(R.string.copy_5625ed2ec159, "Выбранный фон останется на всех твоих чатах"),
                        modifier = Modifier.padding(bottom = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Keys come from choice.id, and LazyColumn requires keys to be unique, so
                        // two entries sharing an id would fail at runtime.
                        items(ChatWallpaperChoice.entries, key = { it.id }) { choice ->
                            val active = choice == selected
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(NumberShapes.Small)
                                    .clickable(role = Role.RadioButton) {
                                        // The row saves the choice and then closes the dialog; the
                                        // OutlinedButton below repeats the same two steps, so any
                                        // change to selection handling must be made in both
                                        // places.
                                        WallpaperSelection.save(appContext, choice)
                                        dialog.value = false
                                    }
                                    .testTag("wallpaper-${choice.id}"),
                                shape = NumberShapes.Small,
                                color = if (active) {
                                    MaterialTheme.colorScheme.primaryContainer
                                } else {
                                    MaterialTheme.colorScheme.surfaceVariant
                                },
                                border = BorderStroke(2.dp, if (active) numberInk else numberMuted.copy(alpha = .42f))
                            ) {
                                Row(
                                    Modifier.padding(14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(13.dp)
                                ) {
                                    // previewBitmap is called on every recomposition of the card,
                                    // and a null result leads to one of the two drawn fallbacks
                                    // below.
                                    val bitmap = choice.previewBitmap(appContext)
                                    if (bitmap != null) {
                                        Image(
                                            bitmap = bitmap,
                                            contentDescription = null,
                                            modifier = Modifier.size(56.dp).clip(NumberShapes.Small),
                                            contentScale = ContentScale.Crop
                                        )
                                    } else if (choice == ChatWallpaperChoice.Custom) {
                                        // When Custom has no bitmap, the glyph is drawn with
                                        // chatInk passed for both colour arguments.
                                        Canvas(Modifier.size(56.dp)) {
                                            drawWallpaperZsohGlyph(chatInk, chatInk)
                                        }
                                    } else {
                                        // Any other choice without a bitmap gets a flat swatch of
                                        // the same 56dp size as a preview, which keeps the titles
                                        // aligned.
                                        Box(
                                            Modifier
                                                .size(56.dp)
                                                .clip(NumberShapes.Small)
                                                .background(numberButterChiffon)
                                        )
                                    }
                                    Text(
                                        choice.title,
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    // The active card shows a radio mark instead of the choose
                                    // button, although tapping the card itself still saves that
                                    // choice again.
                                    if (active) {
                                        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                                            Canvas(Modifier.fillMaxSize()) {
                                                val stroke = Stroke(2.8.dp.toPx())
                                                // The radius is reduced by half the stroke width. On
                                                // the 30dp box that gives 15dp − 1.4dp = 13.6dp, and
                                                // the 2.8dp stroke then spans 12.2dp to 15dp, just
                                                // touching the box edge.
                                                drawCircle(chatInk, radius = (size.minDimension / 2f) - (1.4.dp).toPx(), style = stroke)
                                            }
                                            // With no radius given, drawCircle uses half of the
                                            // 13dp canvas, 6.5dp, and the Box's centre alignment
                                            // places the dot in the middle of the ring.
                                            Canvas(Modifier.size(13.dp)) {
                                                drawCircle(chatInk)
                                            }
                                        }
                                    } else {
                                        OutlinedButton(
                                            onClick = {
                                                WallpaperSelection.save(appContext, choice)
                                                dialog.value = false
                                            },
                                            shape = NumberShapes.Small,
                                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                                            border = BorderStroke(1.5.dp, numberInk)
                                        ) { Text(uiText(R.string.copy_23fe9e93ff0e, "Выбрать")) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the close icon as an outlined circle in onSurface with a cross in the primary colour, all
 * scaled to a 22dp canvas.
 */
@Composable
private fun WallpaperSettingCloseIcon() {
    val ink = MaterialTheme.colorScheme.onSurface
    val green = MaterialTheme.colorScheme.primary
    Canvas(Modifier.size(22.dp)) {
        // Only this Stroke's width is used, passed to drawLine, and the round cap is set again on
        // each drawLine call.
        val stroke = Stroke(5.dp.toPx(), cap = StrokeCap.Round)
        // The radius works out to 11dp − 1.5dp = 9.5dp, and the 1.5dp stroke spans 8.75dp to
        // 10.25dp from the centre, so it stays inside the canvas.
        drawCircle(
            ink,
            radius = (size.minDimension / 2f) - (1.5.dp).toPx(),
            center = center,
            style = Stroke((1.5.dp).toPx())
        )
        // The diagonals run from 31% to 69% of each side, about 6.8dp to 15.2dp on 22dp. Each end
        // lies about 5.9dp from the centre, and adding the 2.5dp round cap gives about 8.4dp,
        // which stays inside the ring's 8.75dp inner edge.
        drawLine(green, Offset(size.width * .31f, size.height * .31f), Offset(size.width * .69f, size.height * .69f), stroke.width, cap = StrokeCap.Round)
        // This is the mirror diagonal with the same fractions, so the cross is symmetric and any
        // change to one line's fractions must be matched here.
        drawLine(green, Offset(size.width * .69f, size.height * .31f), Offset(size.width * .31f, size.height * .69f), stroke.width, cap = StrokeCap.Round)
    }
}
