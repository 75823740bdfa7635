/*
 * Renders chat photos in Compose and drives the photo draft flow. photoBitmap loads a bitmap for a
 * Photo through PhotoFiles. It tries a cached bitmap first, then a retained frame, then a fresh
 * decode, and it reloads whenever PhotoFiles.updates emits a new version. PhotoBubble sizes a card
 * from the bitmap or the photo's stored dimensions and shows PhotoTransfers progress until pixels
 * exist; a tap opens ChatPhotoGallery with the card's screen bounds. View-once photos skip
 * photoBitmap entirely, decode only on a tap and recycle their pixels on stop or disposal, while
 * PhotoDraftDialog maps ChatViewModel state onto the send sheet and its crop and drawing dialogs.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoDraftItem
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoTransfers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

/**
 * Suspends until busy reads false, and still reads false after the next frame; a null busy returns
 * at once. snapshotFlow reruns busy only when snapshot state it reads changes, so busy must read
 * Compose state to wake this loop. If the flag flips back to true within that frame, the loop
 * waits again.
 */
suspend fun awaitPhotoDecodeIdle(busy: (() -> Boolean)?) {
    busy ?: return
    while (true) {
        snapshotFlow(busy).first { !it }
        withFrameNanos {}
        if (!busy()) return
    }
}

/** Loads the photo bitmap, reusing a cached or retained frame where possible. */
@Composable
fun photoBitmap(
    photo: Photo,
    maximum: Int = 768,
    retained: Bitmap? = null,
    deferLoading: (() -> Boolean)? = null,
): Bitmap? {
    val context = LocalContext.current
    val files = remember(context) { PhotoFiles(context) }
    // A new version restarts both the remember and the produceState below, so an update in
    // PhotoFiles triggers a reload.
    val version by PhotoFiles.updates.collectAsStateWithLifecycle()
    // A recycled retained bitmap is treated as absent, so it is never handed to Image.
    val retainedUsable = retained?.takeUnless(Bitmap::isRecycled)
    // Lets the running producer read the caller's latest deferLoading lambda without restarting
    // when only the lambda instance changes.
    val currentDeferLoading by rememberUpdatedState(deferLoading)
    // Gives the first composition a synchronous bitmap (cached, else retained), so the card is not
    // empty while produceState runs.
    val initialBitmap = remember(photo, maximum, version) {
        files.cachedBitmap(photo, maximum) ?: retainedUsable
    }
    // Restarts and cancels the previous load when photo, maximum or version changes; the produced
    // value is this function's result.
    return produceState(initialValue = initialBitmap, photo, maximum, version) {
        try {
            val cached = files.cachedBitmap(photo, maximum)
            // Without a deferral gate, the result is chosen immediately.
            if (currentDeferLoading == null) {
                // A retained frame avoids a duplicate decode, but only for limits up to 1600.
                value = cached
                    ?: if (retainedUsable != null && maximum <= 1_600 &&
                        withContext(Dispatchers.IO) { files.exists(photo) }
                    ) {
                        retainedUsable
                    } else {
                        // Example: with no cached bitmap, a usable retained frame and maximum
                        // 2048, the retained frame is skipped and this fresh decode runs.
                        files.bitmap(photo, maximum)
                    }
                return@produceState
            }
            // On the deferred path, a cached bitmap that is already the shown object (reference
            // check) needs no work; a null cache continues to a load.
            if (cached === value && cached != null) return@produceState
            // A missing file clears the image instead of keeping a stale frame.
            if (!withContext(Dispatchers.IO) { files.exists(photo) }) {
                value = null
                return@produceState
            }
            // The wait here and the one after the decode keep both the decode and the state update
            // out of periods when the caller reports busy.
            awaitPhotoDecodeIdle(currentDeferLoading)
            // Same fallback order as the immediate path, but the existence check before the waits
            // stands in for the one the immediate path makes.
            val decoded = cached
                ?: retainedUsable?.takeIf { maximum <= 1_600 }
                ?: files.bitmap(photo, maximum)
            awaitPhotoDecodeIdle(currentDeferLoading)
            // The file is checked again because it may have gone during the waits; if so, the
            // decoded bitmap is dropped.
            value = if (withContext(Dispatchers.IO) { files.exists(photo) }) decoded else null
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that produceState can restart; only other exceptions
            // reach the next catch.
            throw failure
        } catch (_: Exception) {
            // Any other failure yields null, which makes PhotoBubble show its progress card.
            value = null
        }
    }.value
}

/**
 * Shows one photo message: a sized image card, an optional caption block, transfer progress and a
 * full-screen gallery on tap.
 */
@Composable
fun PhotoBubble(
    photo: Photo,
    onLongClick: () -> Unit = {},
    own: Boolean = false,
    highlight: (() -> Float)? = null,
    highlightDark: Boolean = true,
    palette: ChatPalette = AppAppearance.tokens.chat,
) {
    // View-once photos never reach photoBitmap, so their pixels are decoded only through the
    // explicit tap in ViewOnceBubble.
    if (photo.viewOnce) {
        ViewOnceBubble(photo, own, onLongClick)
        return
    }
    val remoteBitmap = photoBitmap(photo)
    // transfers maps a photo id to a status text, and percents maps it to a value scaled by 100
    // for the bar; a percent selects a determinate bar, otherwise the tape indicator is shown.
    val transfers by PhotoTransfers.state.collectAsStateWithLifecycle()
    val percents by PhotoTransfers.percentState.collectAsStateWithLifecycle()
    // These states are keyed on photo.id, so a different photo starts with the preview closed and
    // no stored bounds.
    var showPreview by remember(photo.id) { mutableStateOf(false) }
    var coordinates by remember(photo.id) { mutableStateOf<LayoutCoordinates?>(null) }
    var sourceBounds by remember(photo.id) { mutableStateOf<Rect?>(null) }
    val rootView = LocalView.current
    Column(
        Modifier
            .widthIn(max = 280.dp)
            .testTag("photo-${photo.messageId}"),
        horizontalAlignment = if (own) Alignment.End else Alignment.Start,
    ) {
        // Example at one pixel per dp: a 1600×1200 bitmap gives ratio 1.333, width min(280, 386) =
        // 280 and height 210. A 600×1200 one gives ratio 0.5, width min(280, 145) = 145 and height
        // 290.
        Box(
            Modifier
                .layout { measurable, constraints ->
                    val ratio = (remoteBitmap?.width ?: photo.width).toFloat() /
                        (remoteBitmap?.height ?: photo.height).coerceAtLeast(1)
                    // The card never exceeds the parent's maximum width even when that is narrower
                    // than 280dp.
                    val fixedMaximum = 280.dp.roundToPx().coerceAtMost(constraints.maxWidth)
                    val heightLimit = 290.dp.roundToPx()
                    val width = minOf(fixedMaximum, (heightLimit * ratio).toInt())
                        .coerceAtLeast(1)
                    // The clamp keeps rounding from producing a zero height or one above the
                    // limit.
                    val height = (width / ratio).toInt().coerceIn(1, heightLimit)
                    // Fixed constraints force the child to exactly the computed size, so the image
                    // fills the reserved box.
                    val placeable = measurable.measure(Constraints.fixed(width, height))
                    layout(width, height) { placeable.place(0, 0) }
                }
                .messageSpotlight(highlight != null, { highlight?.invoke() ?: 1f }, highlightDark, 14.dp)
                .clip(RoundedCornerShape(14.dp))
                .onGloballyPositioned { coordinates = it }
                .background(Color.Black.copy(alpha = .12f))
                .combinedClickable(onClick = {
                    if (remoteBitmap != null) {
                        // Root-relative position plus the root view's screen location gives screen
                        // coordinates for ChatPhotoGallery. Detached coordinates give null bounds,
                        // but the preview still opens.
                        sourceBounds = coordinates
                            ?.takeIf(LayoutCoordinates::isAttached)
                            ?.let { bounds ->
                                val window = IntArray(2).also(rootView::getLocationOnScreen)
                                val origin = Offset(
                                    window[0].toFloat(),
                                    window[1].toFloat(),
                                ) + bounds.positionInRoot()
                                Rect(origin, Size(bounds.size.width.toFloat(), bounds.size.height.toFloat()))
                            }
                        // A tap before the bitmap exists does nothing.
                        showPreview = true
                    }
                }, onLongClick = onLongClick),
            contentAlignment = Alignment.Center,
        ) {
            // Until the bitmap is available, the card shows the transfer progress instead.
            val image = remoteBitmap
            if (image != null) {
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = uiText(R.string.copy_45c2f1fa658e, "Фото"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Column(
                    Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With no bitmap, progress sits inside the card itself.
                    val receiving = percents[photo.id]
                    if (receiving != null) {
                        LinearProgressIndicator(
                            progress = { receiving / 100f },
                            modifier = Modifier.widthIn(max = 130.dp).fillMaxWidth(),
                            color = SettingsGreen,
                        )
                    } else {
                        // The tape animates only while a transfer status exists for this photo.
                        SignalTapeProgress(
                            Modifier.widthIn(max = 80.dp).fillMaxWidth(),
                            animate = transfers[photo.id] != null,
                        )
                    }
                    // Shows the transfer status text, or the waiting text when there is none.
                    Text(
                        transfers[photo.id] ?: uiText(R.string.copy_ea121366b98a, "Фото ожидает загрузки"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The caption is a separate block under the photo.
        if (photo.caption.isNotBlank()) {
            // Own and incoming captions take the matching bubble and text colours from the
            // palette.
            val textColor = if (own) palette.outgoingText else palette.incomingText
            Surface(
                Modifier.padding(top = 6.dp).testTag("photo-caption-${photo.messageId}"),
                RoundedCornerShape(12.dp),
                color = if (own) palette.outgoingBubble else palette.incomingBubble,
                contentColor = textColor,
            ) {
                ExpressionText(
                    photo.caption,
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    textColor,
                    MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Once pixels are shown, progress moves below the card and appears only while a transfer
        // status exists.
        if (remoteBitmap != null) {
            val status = transfers[photo.id]
            if (status != null) {
                val receiving = percents[photo.id]
                if (receiving != null) {
                    LinearProgressIndicator(
                        progress = { receiving / 100f },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        color = SettingsGreen,
                    )
                } else {
                    SignalTapeProgress(Modifier.fillMaxWidth().padding(top = 4.dp))
                }
                Text(
                    status,
                    Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    // Placed outside the Column; preview is whatever remoteBitmap is now, which can become null if
    // a later load fails.
    if (showPreview) ChatPhotoGallery(
        initial = photo,
        preview = remoteBitmap,
        bounds = sourceBounds,
        close = { showPreview = false },
    )
}

/** Decodes the view-once photo only after an explicit tap, one decode at a time. */
@Composable
private fun ViewOnceBubble(photo: Photo, own: Boolean, onLongClick: () -> Unit) {
    val context = LocalContext.current
    val files = remember(context) { PhotoFiles(context) }
    val filesVersion by PhotoFiles.updates.collectAsStateWithLifecycle()
    // Starts at 0 and is recomputed off the main thread when the photo or the files version
    // changes. The code enables tapping only at 1 and shows a separate label at 2.
    val state by produceState(0, photo.id, filesVersion) {
        value = withContext(Dispatchers.IO) { viewOnceFileState(files, photo) }
    }
    // These states are keyed on photo.id, so another photo starts closed, idle and without an
    // error.
    var opened by remember(photo.id) { mutableStateOf<Bitmap?>(null) }
    var opening by remember(photo.id) { mutableStateOf(false) }
    var failed by remember(photo.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(photo.id, lifecycle) {
        // Clears the state before recycling, so no later composition draws a recycled bitmap.
        fun discard() {
            val visible = opened
            opened = null
            if (visible != null && !visible.isRecycled) visible.recycle()
        }
        val observer = LifecycleEventObserver { _, event ->
            // Backgrounding is a hard concealment boundary: returning must not
            // resurrect decoded pixels. Reopening still requires an explicit tap.
            if (event == Lifecycle.Event.ON_STOP) {
                discard()
            }
        }
        // The observer and the onDispose below both discard, so pixels go on stop, on a key change
        // and when leaving composition.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            discard()
        }
    }
    Column(
        Modifier
            .widthIn(max = 240.dp)
            .testTag("photo-${photo.messageId}")
            .combinedClickable(
                onClick = if (own || state != 1 || opening || opened != null) {
                    {}
                } else {
                    {
                        // The tap is inert for own photos, when state is not 1, while opening, or
                        // while a bitmap is shown, so at most one decode runs at a time.
                        scope.launch {
                            opening = true
                            try {
                                // openOnce runs on the IO dispatcher, and its result is checked
                                // against the lifecycle only after it returns.
                                val bitmap = withContext(Dispatchers.IO) { files.openOnce(photo) }
                                // Pixels decoded while in the background are dropped right away.
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                                    // openOnce may return null, in which case nothing opens.
                                    opened = bitmap
                                } else {
                                    bitmap?.recycle()
                                }
                            } catch (_: Exception) {
                                // Sets the failure label; the finally block below clears opening,
                                // so a later tap can retry while state stays 1.
                                failed = true
                            } finally {
                                opening = false
                            }
                        }
                    }
                },
                onLongClick = onLongClick,
            )
            .padding(12.dp),
    ) {
        Text("①", style = MaterialTheme.typography.headlineMedium)
        // Earlier branches win: own, then state 2, then opening, then failed, then state 1.
        Text(
            when {
                own -> uiText(R.string.copy_0323861158c8, "Фото на один просмотр")
                state == 2 -> uiText(R.string.copy_49420106c725, "Фото просмотрено")
                opening -> uiText(R.string.copy_06b7aac26fa7, "Открываем…")
                failed -> uiText(R.string.copy_ef5cdbdb4e8f, "Не удалось открыть фото")
                state == 1 -> uiText(R.string.copy_e51a7681fd97, "Открыть один раз")
                else -> uiText(R.string.copy_ea121366b98a, "Фото ожидает загрузки")
            },
        )
        if (photo.caption.isNotBlank()) ExpressionText(photo.caption)
    }
    // Closing clears the state before recycling, in the same order as discard.
    opened?.let {
        PhotoViewer(photo, it, close = {
            opened = null
            it.recycle()
        })
    }
}

/**
 * Shows the pre-send flow for the selected draft photo, or a busy or error dialog when no photo is
 * selected.
 */
@Composable
fun PhotoDraftDialog(viewModel: ChatViewModel) {
    val chats by viewModel.socialConversations.collectAsStateWithLifecycle()
    val photoBatch by viewModel.photoBatch.collectAsStateWithLifecycle()
    val photoBusy by viewModel.photoBusy.collectAsStateWithLifecycle()
    val photoError by viewModel.photoError.collectAsStateWithLifecycle()
    // With no selected item, the dialog shows only while busy or after an error; otherwise nothing
    // is drawn.
    val photo = photoBatch.selected ?: run {
        if (photoBusy || photoError != null) ShumPanelDialog(
            title = if (photoBusy) {
                uiText(R.string.copy_cac0a2bb26b3, "Готовим фото…")
            } else {
                uiText(R.string.copy_1b92f670e44d, "Фото не прикрепилось")
            },
            onDismiss = viewModel::cancelPhoto,
            icon = ShumIcons.Photo,
            dismissEnabled = !photoBusy,
        ) {
            // While busy, the dialog cannot be dismissed and shows only progress; after an error,
            // it shows the message and a button that clears it.
            if (photoBusy) SignalTapeProgress() else {
                Text(photoError.orEmpty())
                ShumButton(uiText(R.string.copy_e2ce86b38fd5, "Понятно"), viewModel::clearPhotoError)
            }
        }
        return
    }
    // View-once is disallowed when the photo's conversation is a self chat.
    val ownChat = chats.any { it.conversationId == photo.photo.conversationId && it.isSelf }
    // Saved across configuration changes and reset for each draft message, so the dialogs do not
    // reopen on another photo.
    var drawing by rememberSaveable(photo.photo.messageId) { mutableStateOf(false) }
    var cropping by rememberSaveable(photo.photo.messageId) { mutableStateOf(false) }
    val previewBitmap = photoBitmap(photo.photo)
    // The height is clamped to 1 so a zero height cannot divide by zero.
    val aspectRatio = (photo.photo.width.toFloat() / photo.photo.height.coerceAtLeast(1))
    PhotoSendSheet(
        bitmap = previewBitmap,
        ratio = aspectRatio,
        caption = photo.caption,
        onCaption = viewModel::editPhotoCaption,
        viewOnce = photo.viewOnce,
        onViewOnce = viewModel::editPhotoViewOnce,
        busy = photoBusy,
        error = photoError,
        onClose = viewModel::cancelPhoto,
        onDraw = { drawing = true },
        onSend = viewModel::sendPhotos,
        onCrop = { cropping = true },
        photoCount = photoBatch.items.size,
        selection = { PhotoBatchSelection(photoBatch, photoBusy, viewModel::selectPhoto, viewModel::removePhoto) },
        allowViewOnce = !ownChat,
        appOnlyPhotoCount = photoBatch.items.count(PhotoDraftItem::viewOnce),
    )
    // Applying a crop closes the dialog before handing the crop to the view model.
    if (cropping) {
        PhotoCropDialog(
            photo = photo.photo,
            onClose = { cropping = false },
            onApply = { crop ->
                cropping = false
                viewModel.cropPhoto(crop)
            },
        )
    }
    // Closing without applying clears the shared drawing state; applying passes the result to
    // drawPhoto.
    if (drawing) {
        PhotoDrawingDialog(
            photo = photo.photo,
            onClose = {
                drawing = false
                viewModel.photoDrawing.clear()
            },
            onApply = {
                drawing = false
                viewModel.drawPhoto(it)
            },
            state = viewModel.photoDrawing,
        )
    }
}
