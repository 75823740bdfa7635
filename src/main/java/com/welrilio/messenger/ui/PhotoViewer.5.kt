/*
 * Shows one photo full screen inside a dialog window: a fading black backdrop, a clipped area that
 * draws the current page and its neighbour pages, a top row with paging and close buttons, and a
 * bottom area with the caption and the share and save chips. The caller holds all the mutable
 * state and passes it in. Gestures go to photoPointerHandler, per-page transforms go to
 * applyPageLayer, and the previous and next buttons go to settlePage, so all three read and write
 * the same holders. The flags settleInProgress, closeInProgress and pagerAnimating are shared by
 * every control and disable them while any transition runs.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Compared against the maxWidth of the BoxWithConstraints. A 300dp-wide action area stacks the
 * chips, while a 360dp-wide one lays them out in a row.
 */
private const val SinglePhotoActionsThresholdDp = 320
/**
 * The comparison is strict, so a font scale of exactly 1.3 still gives a row and 1.31 stacks the
 * chips.
 */
private const val SinglePhotoActionsFontScaleThreshold = 1.3f

// Dialog content of the single-photo viewer: photo pages, zoom and swipe gestures,
// and the top and bottom controls.
@Composable
private fun SinglePhotoViewerContent(
    fadeProgress: Animatable<Float, AnimationVector1D>,
    photo: Photo,
    dragY: MutableFloatState,
    containerSize: MutableState<Size>,
    photoPanX: State<Float>,
    photoPanY: State<Float>,
    pendingSettlePageIndex: State<Int?>,
    pageIndex: State<Int>,
    photoSwipeX: State<Float>,
    dragSettleProgress: Float,
    photoSwipeY: State<Float>,
    photoPageSettleX: State<Float>,
    photoPageWidth: State<Float>,
    photoBitmap: Bitmap?,
    photoLayoutRect: MutableState<Rect>,
    activeGesture: MutableState<PhotoGesture>,
    scale: MutableFloatState,
    settleInProgress: MutableState<Boolean>,
    closeInProgress: MutableState<Boolean>,
    pagerAnimating: MutableState<Boolean>,
    pinchSettling: MutableState<Boolean>,
    activePointerCount: MutableIntState,
    pageOffsetX: MutableFloatState,
    pageTargetIndex: MutableIntState,
    settleJob: MutableState<Job?>,
    pendingPageSwitch: MutableState<Int?>,
    settleFromPageX: MutableFloatState,
    swipeDirection: MutableIntState,
    pageDragging: MutableState<Boolean>,
    photoPages: List<Pair<Photo, Int>>,
    photoBitmaps: LinkedHashMap<Photo, Bitmap>,
    originRect: Rect?,
    pageToken: Long,
    transitionKey: String,
    paginationLabel: String?,
    onPrevious: (() -> Unit)?,
    animate: Boolean,
    prevPhoto: Photo?,
    nextPhoto: Photo?,
    prevBitmap: Bitmap?,
    nextBitmap: Bitmap?,
    scope: CoroutineScope,
    onNext: (() -> Unit)?,
    onClose: () -> Unit,
    previousPhotoRect: MutableState<Rect?>,
    nextPhotoRect: MutableState<Rect?>,
    caption: String?,
    captionOverride: MutableState<String?>,
    onShare: (() -> Unit)?,
    context: Context,
    photoSaveLauncher: ManagedActivityResultLauncher<String, *>,
    onSave: (() -> Unit)?,
) {
    AppSystemBars(true)
    val view = LocalView.current
    // Make the hosting dialog window transparent, undimmed and without its own animations.
    DisposableEffect(view) {
        // The safe cast yields null when the view is not hosted by a dialog. In that case each
        // window call below is skipped through ?. and nothing fails.
        val window = (view.parent as? DialogWindowProvider)?.window
        // Colour 0 is fully transparent ARGB, so the only darkness on screen comes from the
        // backdrop drawn in drawBehind below.
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(0)
        // Nothing is undone on dispose; the window keeps these settings until it goes away with
        // the dialog.
        onDispose { }
    }
    // The backdrop alpha is fadeProgress times (1 − dragY / height), clamped to 0.15..1. With a
    // height of 2000 and fadeProgress 1: dragY 500 gives 0.75, dragY 1900 gives 0.05 and is raised
    // to 0.15, and a negative dragY is capped at 1. coerceAtLeast(1f) avoids dividing by zero
    // before the first measure sets containerSize.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                // The backdrop fades out while the photo is dragged away.
                drawRect(
                    Color.Black.copy(
                        alpha = fadeProgress.value *
                            (1f - dragY.floatValue / containerSize.value.height.coerceAtLeast(1f)).coerceIn(0.15f, 1f),
                    ),
                )
            }
            .testTag("viewer-photo-${photo.id}"),
    ) {
        // The backdrop fills the whole screen, while the photo and the controls sit inside the
        // safe drawing insets so system bars and cutouts don't cover them.
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // clipToBounds stops neighbour pages, which are shifted sideways by their layers, from
            // drawing outside the photo area. The globally positioned callback keeps containerSize
            // and photoLayoutRect current for the other helpers.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .onGloballyPositioned { coordinates ->
                        recordPhotoBounds(view, containerSize, photoLayoutRect, coordinates)
                    }
                    .pointerInput(Unit) {
                        // The key Unit never changes, so this pointer coroutine starts once and is
                        // not restarted on recomposition. It sees live values only through the
                        // state holders passed to it.
                        photoPointerHandler(
                            dragSettleProgress, activeGesture, scale, settleInProgress, closeInProgress,
                            pagerAnimating, pinchSettling, activePointerCount, pageOffsetX, dragY,
                            pageTargetIndex, settleJob, pendingPageSwitch, settleFromPageX, swipeDirection,
                            containerSize, pageDragging, photoPanX, photoPanY, pendingSettlePageIndex,
                            pageIndex, photoSwipeX, photoSwipeY, photoPageSettleX, photoPageWidth,
                        )
                    }
                    .semantics {
                        // Announces the zoom as a rounded percentage; a scale of 1.5 becomes 150
                        // and 0.996 becomes 100.
                        stateDescription = uiText(
                            R.string.copy_059a70b48d4b,
                            "Масштаб {0}%",
                            (scale.floatValue * 100).roundToInt(),
                        )
                    }
                    .testTag(if (photoBitmap == null) "photo-loading-view" else "photo-zoom-view"),
                contentAlignment = Alignment.Center,
            ) {
                // Each entry pairs a photo with its page offset, where 0 is the page being viewed
                // and any other value is a neighbour.
                for ((pagePhoto, pageOffset) in photoPages) {
                    // Keying by photo rather than by list position makes each page keep its
                    // composition and layer when the list shifts after a page switch.
                    key(pagePhoto) {
                        // A photo without an entry in the map shows the placeholder text below
                        // instead of an image.
                        val pageBitmap = photoBitmaps[pagePhoto]
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag(
                                    if (pageOffset == 0) "photo-page-${pagePhoto.id}" else "photo-neighbour-${pagePhoto.id}",
                                )
                                .graphicsLayer {
                                    // Receives the layer scope as this and sets the page
                                    // transforms there. Because the state is read inside the layer
                                    // block, drags and zoom redraw the page without recomposing
                                    // it.
                                    applyPageLayer(
                                        pageOffset, originRect, fadeProgress, photo, transitionKey, pageToken,
                                        photoLayoutRect, containerSize, scale, pageDragging, pageOffsetX, dragY, this,
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (pageBitmap != null) {
                                Image(
                                    bitmap = pageBitmap.asImageBitmap(),
                                    contentDescription = if (pageOffset == 0) {
                                        uiText(R.string.copy_a7b138619555, "Фото целиком")
                                    } else {
                                        null
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit,
                                )
                            } else {
                                // Shown in white so it stays readable on the black backdrop while
                                // the bitmap is still absent.
                                Text(
                                    uiText(R.string.copy_271acbe71220, "Фото пока недоступно"),
                                    color = Color.White,
                                )
                            }
                        }
                    }
                }
            }
            // The top row fades in and out with the same fadeProgress that drives the backdrop.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(12.dp)
                    .graphicsLayer { alpha = fadeProgress.value },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a pagination label there are no previous or next buttons, and the Spacer
                // pushes the close button to the end of the row.
                if (paginationLabel != null) {
                    // The button is enabled only when a previous callback exists and no settle,
                    // close or pager animation is running. This stops a second switch from
                    // starting while one is still in flight.
                    PhotoViewerIconButton(
                        ShumIcons.Previous,
                        uiText(R.string.copy_f0d434ce97b7, "Предыдущее фото"),
                        onPrevious != null && !settleInProgress.value && !closeInProgress.value && !pagerAnimating.value,
                        Modifier.testTag("photo-previous"),
                    ) {
                        // The final argument is the direction, 1 here for previous and -1 for
                        // next. It is the only argument that differs between the two calls.
                        settlePage(
                            animate, prevPhoto, nextPhoto, prevBitmap, nextBitmap, scope, pagerAnimating,
                            closeInProgress, settleInProgress, pendingSettlePageIndex, pageIndex, pageTargetIndex,
                            pendingPageSwitch, scale, settleFromPageX, pageDragging, photoBitmap, pageOffsetX,
                            containerSize, photo, previousPhotoRect, nextPhotoRect, settleJob, 1,
                        )
                    }
                    // weight(1f) gives the label all the width left between the buttons, and a
                    // long label is cut to one line with an ellipsis.
                    Text(
                        paginationLabel,
                        modifier = Modifier
                            .weight(1f)
                            .background(PhotoControlSurface, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .testTag("photo-gallery-position"),
                        color = PhotoControlContent,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    PhotoViewerIconButton(
                        ShumIcons.Next,
                        uiText(R.string.copy_220b9d186582, "Следующее фото"),
                        onNext != null && !settleInProgress.value && !closeInProgress.value && !pagerAnimating.value,
                        Modifier.testTag("photo-next"),
                    ) {
                        // Same call as for the previous button, with the direction set to -1.
                        settlePage(
                            animate, prevPhoto, nextPhoto, prevBitmap, nextBitmap, scope, pagerAnimating,
                            closeInProgress, settleInProgress, pendingSettlePageIndex, pageIndex, pageTargetIndex,
                            pendingPageSwitch, scale, settleFromPageX, pageDragging, photoBitmap, pageOffsetX,
                            containerSize, photo, previousPhotoRect, nextPhotoRect, settleJob, -1,
                        )
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // Close is blocked only by a close that is already running. It stays enabled
                // during page settles and pager animations, unlike the other controls.
                PhotoViewerIconButton(
                    ShumIcons.Close,
                    uiText(R.string.copy_a7a4033657e8, "Закрыть"),
                    !closeInProgress.value,
                    Modifier.testTag("close-photo"),
                    onClose,
                )
            }
            // Holds the caption and the actions and fades together with the top row.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(12.dp)
                    .graphicsLayer { alpha = fadeProgress.value },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                (captionOverride.value ?: caption)?.let { text ->
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = PhotoControlSurface,
                        contentColor = PhotoControlContent,
                    ) {
                        // The caption text comes from captionOverride when that is set, and from
                        // caption otherwise; when both are null the caption surface is not drawn.
                        Text(text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                }
                // View-once photos get no share or save actions at all.
                if (!photo.viewOnce) {
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // Narrow screens and large fonts get the actions stacked vertically.
                        val stackActions = maxWidth < SinglePhotoActionsThresholdDp.dp ||
                            LocalDensity.current.fontScale > SinglePhotoActionsFontScaleThreshold
                        // The chips are built in one lambda that takes a modifier. The same chips
                        // can then fill the full width in the stacked Column or share the width
                        // equally through weight in the Row.
                        val actions: @Composable (Modifier) -> Unit = { actionModifier ->
                            singlePhotoViewerActions(
                                onShare, photoBitmap, context, photoSaveLauncher, onSave,
                                settleInProgress, closeInProgress, pagerAnimating, actionModifier,
                            )
                        }
                        if (stackActions) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                actions(Modifier.fillMaxWidth())
                            }
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                actions(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the share chip only when onShare is provided, and the save chip in every case. Both
 * chips stay disabled until the bitmap exists and while any settle, close or pager animation runs.
 */
@Composable
private fun singlePhotoViewerActions(
    onShare: (() -> Unit)?,
    photoBitmap: Bitmap?,
    context: Context,
    photoSaveLauncher: ActivityResultLauncher<String>,
    onSave: (() -> Unit)?,
    settleInProgress: MutableState<Boolean>,
    closeInProgress: MutableState<Boolean>,
    pagerAnimating: MutableState<Boolean>,
    modifier: Modifier,
) {
    // Recomputed on each recomposition, so the chips come back on as soon as all three flags are
    // cleared.
    val baseActionsEnabled = !settleInProgress.value && !closeInProgress.value && !pagerAnimating.value

    if (onShare != null) {
        ActionChip(
            icon = ShumIcons.Share,
            label = uiText(R.string.copy_43e432cad078, "Поделиться"),
            enabled = photoBitmap != null && baseActionsEnabled,
            modifier = modifier.testTag("share-viewer-photo"),
            onClick = { onShare.invoke() },
        )
    }
    // The save chip is always present. On click it saves the bitmap captured at composition
    // through the save launcher, then calls onSave whether or not a bitmap was there.
    ActionChip(
        icon = ShumIcons.save,
        label = uiText(R.string.copy_cccde13ddb36, "Сохранить"),
        enabled = photoBitmap != null && baseActionsEnabled,
        modifier = modifier.testTag("save-viewer-photo"),
        onClick = {
            val bitmap = photoBitmap
            if (bitmap != null) {
                // The context and the launcher are passed straight through; whatever flow follows
                // is left to saveBitmapToPublicGallery.
                saveBitmapToPublicGallery(context = context, bitmap = bitmap, photoSaveLauncher = photoSaveLauncher)
            }
            onSave?.invoke()
        },
    )
}
