/*
 * Shows a full-screen dialog for sending a prepared photo. It has a preview, crop and draw
 * actions, a caption field, an optional view-once toggle, an encryption status line and a send
 * bar. The caller owns the bitmap, caption, viewOnce, busy and error state, and the sheet only
 * reports edits through callbacks. The one value it keeps for itself is whether the protection
 * info panel is open. PhotoSendSheet builds the header, a scrolling middle region and a fixed
 * bottom bar. PhotoSendFields fills the middle region, and PhotoDraftPreview sizes the image from
 * the photo's aspect ratio.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * While busy is true, the sheet cannot be dismissed and the close, crop, draw, caption and toggle
 * controls are disabled. Send stays disabled until a bitmap exists. The appOnlyPhotoCount default
 * is computed from viewOnce at each call, so one view-once photo gives 1 and a normal photo gives
 * 0.
 */
@Composable
fun PhotoSendSheet(
    bitmap: Bitmap?,
    ratio: Float,
    caption: String,
    onCaption: (String) -> Unit,
    viewOnce: Boolean,
    onViewOnce: (Boolean) -> Unit,
    busy: Boolean,
    error: String?,
    onClose: () -> Unit,
    onDraw: () -> Unit,
    onSend: () -> Unit,
    onCrop: (() -> Unit)? = null,
    photoCount: Int = 1,
    selection: (@Composable () -> Unit)? = null,
    allowViewOnce: Boolean = true,
    appOnlyPhotoCount: Int = if (viewOnce) 1 else 0,
) {
    // This is the only local state. It outlives recompositions but resets to closed when the sheet
    // leaves composition.
    var showInfo by remember { mutableStateOf(false) }
    // A dismiss request closes the sheet only when nothing is being saved, matching the disabled
    // close button below.
    NumberDialog(onDismiss = { if (!busy) onClose() }) {
        NumberDesign {
            Column(
                Modifier.fillMaxSize().background(numberBackground).imePadding().testTag("photo-send-sheet"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header sits under the status bar inset, so the title row is not drawn behind
                // system icons.
                Column(Modifier.fillMaxWidth().background(numberPaper).statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(ShumIcons.Photo, null, Modifier.size(27.dp))
                        Text(uiText(R.string.copy_5223e1e09cc8, """Отправить фото"""), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        IconButton(onClick = onClose, enabled = !busy, modifier = Modifier.size(48.dp).testTag("close-photo")) { closeIcon() }
                    }
                    HorizontalDivider(thickness = 1.5.dp, color = numberInk)
                }

                // The weight gives this region whatever height is left between header and bottom
                // bar, and width is capped at 520dp. For example, maxHeight 600dp gives a preview
                // cap of 336dp, 150dp gives 84dp which is raised to 120dp, and 1000dp gives 560dp
                // which is lowered to 440dp.
                BoxWithConstraints(
                    Modifier.weight(1f).widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally),
                ) {
                    // The preview takes about half of the available height, within fixed bounds.
                    val previewHeight = (maxHeight * 0.56f).coerceIn(120.dp, 440.dp)
                    // Scrolling keeps all fields reachable when the keyboard's imePadding shrinks
                    // the space available.
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The trailing lambda is the onInfo callback, which opens the protection
                        // panel rendered at the end of the dialog.
                        PhotoSendFields(selection, busy, caption, onCaption, viewOnce, onViewOnce, allowViewOnce, onCrop, bitmap, onDraw, ratio, previewHeight, error) { showInfo = true }
                    }
                }

                // The send bar lives outside the scrolling column, so it stays visible however
                // long the caption or selection grows.
                Surface(color = numberPaper) {
                    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Column(Modifier.widthIn(max = 488.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        // The app-only notice appears whenever at least one photo is marked
                        // view-once, not only when all of them are.
                        if (appOnlyPhotoCount > 0) {
                            Text(
                                uiText(R.string.delivery_view_once_app_only, "Фото на один просмотр пока открываются только в приложении."),
                                Modifier.testTag("photo-app-only"),
                                style = MaterialTheme.typography.bodySmall,
                                color = SettingsMuted,
                            )
                        }
                        if (busy) SignalTapeProgress(Modifier.fillMaxWidth())
                        // The label is chosen in order: busy, then every photo app-only, then
                        // several photos, then plain send. So three photos that are all view-once
                        // show the app-only label rather than the count.
                        ShumButton(text = if (busy) uiText(R.string.copy_9c27c381dd8b, """Сохраняем…""") else if (appOnlyPhotoCount == photoCount) uiText(R.string.delivery_send_app_only, "Отправить в приложение") else if (photoCount > 1) uiText(R.string.copy_a326f3086100, """Отправить фото · {0}""", photoCount) else uiText(R.string.copy_ceb68a9287da, """Отправить"""), onClick = onSend, enabled = !busy && bitmap != null, icon = ShumIcons.Send, testTag = "send-photo")
                    }
                    }
                }
            }
        }
        // The panel text always states encryption and server-copy deletion, then adds one sentence
        // chosen by the current viewOnce value. This holds even when the toggle is hidden by
        // allowViewOnce.
        if (showInfo) {
            ShumPanelDialog(uiText(R.string.copy_923f0d989e3c, """Защита фото"""), { showInfo = false }, ShumIcons.Lock) {
                Text(uiText(R.string.copy_7e1dda960bc4, """Фото хранится и передаётся в зашифрованном виде. Временная копия на сервере удаляется после доставки. """) + if (viewOnce) uiText(R.string.copy_0213a8f07aa4, """Получатель сможет открыть фото один раз.""") else uiText(R.string.copy_83934f547766, """Получатель сможет сохранить фото."""))
                ShumButton(uiText(R.string.copy_e2ce86b38fd5, """Понятно"""), { showInfo = false })
            }
        }
    }
}

/**
 * Emits its children straight into the caller's Column, so the 14dp spacing there separates each
 * block. It holds no state, and every change goes back through the callbacks.
 */
@Composable
private fun PhotoSendFields(
    selection: (@Composable () -> Unit)?,
    busy: Boolean,
    caption: String,
    onCaption: (String) -> Unit,
    viewOnce: Boolean,
    onViewOnce: (Boolean) -> Unit,
    allowViewOnce: Boolean,
    onCrop: (() -> Unit)?,
    bitmap: Bitmap?,
    onDraw: () -> Unit,
    ratio: Float,
    previewHeight: Dp,
    error: String?,
    onInfo: () -> Unit,
) {
    // This optional slot appears above the preview card, and null renders nothing.
    selection?.invoke()
    SettingsCard {
        PhotoDraftPreview(bitmap, ratio, previewHeight, Modifier.fillMaxWidth().padding(10.dp))
        HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
        // The crop row appears only when a crop callback is supplied. Crop and draw both wait for
        // a bitmap and stay off while saving.
        if (onCrop != null) ShumActionRow(uiText(R.string.copy_3f92172da66a, """Кадрировать"""), ShumIcons.Crop, onCrop, enabled = bitmap != null && !busy, testTag = "crop-photo")
        ShumActionRow(uiText(R.string.copy_d4635f7187a2, """Рисовать на фото"""), ProfileIcons.Edit, onDraw, enabled = bitmap != null && !busy, testTag = "draw-photo")
    }
    // The field grows from 2 to 6 lines before scrolling internally.
    OutlinedTextField(
        caption,
        // Captions longer than 2000 characters are not accepted.
        { if (it.length <= 2000) onCaption(it) },
        Modifier.fillMaxWidth().testTag("photo-caption"),
        enabled = !busy,
        textStyle = MaterialTheme.typography.bodyLarge,
        label = { captionPlaceholder() },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.None),
        maxLines = 6,
        minLines = 2,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = numberInk, unfocusedTextColor = numberInk, focusedContainerColor = numberPaper, unfocusedContainerColor = numberPaper),
    )
    // Hiding the toggle does not clear viewOnce. The value passed in still drives the info text
    // and the app-only default.
    if (allowViewOnce) {
        Surface(
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 16.dp, bottomEnd = 20.dp, bottomStart = 17.dp),
            color = if (viewOnce) numberBlue else numberPaper,
            contentColor = numberInk,
            border = BorderStroke(1.5.dp, numberInk),
        ) {
            // The whole row is the toggle target, with switch semantics for accessibility, and it
            // is disabled while saving.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("photo-view-once")
                    .toggleable(
                        value = viewOnce,
                        enabled = !busy,
                        role = Role.Switch,
                        onValueChange = onViewOnce,
                    )
                    .padding(horizontal = 15.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(ShumIcons.Eye, null, Modifier.size(27.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        uiText(R.string.copy_68ecf4de4a80, """Один просмотр"""),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (viewOnce) {
                            uiText(R.string.copy_d75f13e448d6, """Открывается только один раз""")
                        } else {
                            uiText(R.string.copy_989c9293f1d6, """Можно открыть и сохранить""")
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = SettingsMuted,
                    )
                }
                // With no change handler the switch only displays the state, so a tap on it is
                // handled once by the row's toggleable.
                Switch(checked = viewOnce, onCheckedChange = null, enabled = !busy)
            }
        }
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(ShumIcons.Lock, null, Modifier.size(24.dp), tint = SettingsGreen)
        // The status line depends only on whether the bitmap has arrived, not on busy or error.
        Text(
            if (bitmap != null) uiText(R.string.copy_4ee2a4195b98, """Фото зашифровано""") else uiText(R.string.copy_b65f867c459c, """Подготовка фото…"""),
            color = SettingsGreen,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // The info button stays enabled while saving, so the explanation can be opened at any
        // time.
        IconButton(onClick = onInfo, modifier = Modifier.size(48.dp).testTag("photo-protection-info")) { protectionInfoIcon() }
    }
    // A non-null error is shown below everything else, and null shows nothing.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("photo-send-error")) }
}

/**
 * Fits the photo into a box whose height follows the photo's aspect ratio. It shows a progress
 * strip at the same height until the bitmap is ready.
 */
@Composable
private fun PhotoDraftPreview(
    bitmap: Bitmap?,
    ratio: Float,
    maxPreviewHeight: Dp,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // NaN, infinite, zero or negative ratios fall back to 1, which gives a square box. As an
        // example, with maxWidth 400dp and a 336dp cap, ratio 2 gives 200dp and ratio 0.5 gives
        // 800dp, which is lowered to 336dp. Ratio 20 gives 20dp, which is raised to the 32dp
        // floor.
        val safeRatio = ratio.takeIf { it.isFinite() && it > 0f } ?: 1f
        // Height follows the photo's aspect ratio, capped by the available preview height.
        val previewHeight = minOf(maxWidth / safeRatio, maxPreviewHeight).coerceAtLeast(32.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .testTag("photo-draft-preview"),
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.Fit keeps the whole photo visible inside the box and letterboxes it
            // when the ratio passed in differs from the bitmap's own.
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(),
                    uiText(R.string.copy_cf882f058da1, """Фото перед отправкой"""),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // The placeholder uses the same box height as the photo, so the layout does not
                // jump when the bitmap arrives.
                SignalTapeProgress(Modifier.width(96.dp))
            }
        }
    }
}

/**
 * The close icon carries a content description because it is the button's only label.
 */
@Composable private fun closeIcon() = Icon(ShumIcons.Close, uiText(R.string.close, "Закрыть"))

@Composable private fun captionPlaceholder() = Text(uiText(R.string.media_feedback_07340676b5d5, "Подпись…"))

/**
 * Uses the same string as the protection panel's title, so the button and the panel it opens read
 * alike.
 */
@Composable private fun protectionInfoIcon() = Icon(ShumIcons.Help, uiText(R.string.copy_923f0d989e3c, "Защита фото"))
