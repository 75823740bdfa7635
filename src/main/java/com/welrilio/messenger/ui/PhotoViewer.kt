/*
 * Full-screen Compose photo viewer that shows a photo inside a Dialog, with zoom, pan, swipe
 * between neighbouring photos and drag-to-dismiss. SinglePhotoViewer keeps all gesture state in
 * remembered Compose state and picks a bitmap for the current photo and each neighbour. It draws
 * the photos side by side, shifting each by the swipe distance plus its relative page times the
 * viewport width. When a drag is released it either pans, closes the viewer, springs back, or
 * settles to a neighbour. Those settles run as coroutine animations whose generation counters stop
 * a stale job from touching newer state. The helpers further down do similar work on explicit
 * state holders: a swipe settle, double-tap zoom, a layout callback that records container size
 * and screen offset, a graphics-layer enter transform, and the share and save buttons.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import com.welrilio.messenger.media.Photo
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.requestMaterialDownload
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag

// Shows a single photo by passing its arguments on to SinglePhotoViewer.
@Composable
fun PhotoViewer(
    photo: Photo,
    onceBitmap: Bitmap? = null,
    previewBitmap: Bitmap? = null,
    openingBounds: Rect? = null,
    close: () -> Unit,
) {
    // No neighbours or previous/next callbacks are passed, so every horizontal swipe in
    // SinglePhotoViewer springs back to this photo.
    SinglePhotoViewer(
        photo = photo,
        onceBitmap = onceBitmap,
        previewBitmap = previewBitmap,
        openingBounds = openingBounds,
        close = close,
    )
}

/**
 * Displays photo and, when given, previousPhoto and nextPhoto one viewport width to either side.
 * previous and next are invoked once a swipe animation has finished. position is shown in the top
 * bar, and navigationError is shown at the bottom unless a save message is present.
 * navigationLoading shows a spinner and holds back a swipe toward a neighbour that has not arrived
 * yet. onceBitmap is used only for a view-once current photo, and previewBitmap only while the
 * current photo has no bitmap of its own.
 */
@Composable
fun SinglePhotoViewer(
    photo: Photo,
    onceBitmap: Bitmap? = null,
    previewBitmap: Bitmap? = null,
    openingBounds: Rect? = null,
    position: String? = null,
    previous: (() -> Unit)? = null,
    next: (() -> Unit)? = null,
    previousPhoto: Photo? = null,
    nextPhoto: Photo? = null,
    navigationError: String? = null,
    navigationLoading: Boolean = false,
    close: () -> Unit
) {
    // scale is the zoom drawn on screen, while targetScale is where a double-tap animation is
    // heading; busy treats a gap above 0.001 between them as zooming still in progress.
    var scale by remember { mutableFloatStateOf(1f) }
    var targetScale by remember { mutableFloatStateOf(1f) }
    // Kept as a State object so photoActionButtons can read it; true for the whole length of a
    // drag gesture.
    val transformingState = remember { mutableStateOf(false) }
    var transforming by transformingState
    // True while a committed swipe animates to a neighbour; drag input and double-tap are ignored
    // meanwhile.
    var paging by remember { mutableStateOf(false) }
    var dismissDrag by remember { mutableFloatStateOf(0f) }
    // Both previews hold bitmaps captured just before navigate() is called, so the photo arriving
    // in a new slot has something to draw while it is decoded again.
    var slidingPreview by remember { mutableStateOf<Pair<Photo, Bitmap>?>(null) }
    var leavingPreview by remember { mutableStateOf<Pair<Photo, Bitmap>?>(null) }
    val decodeSize = 1600
    // The shown photo is decoded larger while zoomed in
    val requestedSize by remember {
        // A scale of 2.5 requests 4000 px; any scale at or below 1 keeps the 1600 px floor because
        // of maxOf.
        derivedStateOf { maxOf(decodeSize, (decodeSize * scale).roundToInt()) }
    }
    // Decoding waits while the photo is moving or zooming
    val busy = {
        transforming || paging || dismissDrag != 0f || abs(scale - targetScale) > 0.001f
    }
    // Pairs each photo with its slot (-1, 0 or 1); distinctBy keeps the first entry for a photo,
    // so a neighbour equal to another entry is dropped.
    val pages = remember(photo, previousPhoto, nextPhoto) {
        listOfNotNull(
            previousPhoto?.let { it to -1 },
            photo to 0,
            nextPhoto?.let { it to 1 }
        ).distinctBy { it.first }
    }
    // Rebuilt on every composition and filled by the loop below; the drawing code and the current,
    // previous and next bitmaps all read from it.
    val bitmapByPhoto = mutableMapOf<Photo, Bitmap?>()
    for ((page, relativePage) in pages) {
        // key(page) ties the remembered decoded bitmap to the photo itself, so a photo keeps its
        // last bitmap when it moves from a neighbour slot to the current slot.
        key(page) {
            var decoded by remember { mutableStateOf<Bitmap?>(null) }
            // View-once photos never go through photoBitmap; only the current one can show
            // onceBitmap, so a view-once neighbour is not drawn.
            val bitmap = if (page.viewOnce) {
                if (relativePage == 0) onceBitmap else null
            } else {
                // Only the current page asks for the zoom-dependent size. The fallback is this
                // photo's last decoded bitmap, then the sliding preview, then the leaving preview.
                photoBitmap(
                    page,
                    if (relativePage == 0) requestedSize else decodeSize,
                    decoded
                        ?: slidingPreview?.takeIf { it.first == page }?.second
                        ?: leavingPreview?.takeIf { it.first == page }?.second,
                    busy
                )
            }
            // previewBitmap fills in only for the current page.
            bitmapByPhoto[page] = bitmap ?: if (relativePage == 0) previewBitmap else null
            // SideEffect runs only after the composition is applied, so decoded is updated only by
            // committed compositions and can be reused as the fallback on the next pass.
            SideEffect {
                if (!page.viewOnce && bitmap != null) {
                    decoded = bitmap
                }
            }
        }
    }
    val currentBitmap = bitmapByPhoto[photo]
    val previousBitmap = previousPhoto?.let { bitmapByPhoto[it] }
    val nextBitmap = nextPhoto?.let { bitmapByPhoto[it] }
    val context = LocalContext.current
    val sharePhoto = rememberPhotoShareAction(photo)
    val scope = rememberCoroutineScope()
    // Restarts whenever the photo id changes. Cancellation is rethrown so leaving the composition
    // stops the request; any other failure is ignored.
    LaunchedEffect(photo.id) {
        if (!photo.viewOnce) {
            try {
                requestMaterialDownload(context.applicationContext, DeviceIdentity(context).id, photo)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }
    // A single pixel threshold serves both dismiss and page swipes.
    val swipeThreshold = with(LocalDensity.current) { 40.dp.toPx() }
    var swipeDistance by remember { mutableFloatStateOf(0f) }
    var dismissJob by remember { mutableStateOf<Job?>(null) }
    // Bumped by each settle and by requestClose; only the job whose generation is still current
    // clears dismissJob.
    var dismissGeneration by remember { mutableIntStateOf(0) }
    // Direction of a swipe held back while loading; 0 means none is waiting.
    var pendingPage by remember { mutableIntStateOf(0) }
    // These updated states let the pointerInput blocks, which restart only on photo.id, see the
    // latest parameters.
    val loading by rememberUpdatedState(navigationLoading)
    val goPrevious by rememberUpdatedState(previous)
    val goNext by rememberUpdatedState(next)
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Keyed on photo.id, so a message from saving one photo disappears when the viewer moves to
    // another.
    var saveMessage by remember(photo.id) { mutableStateOf<String?>(null) }
    // The saving guard stops a second save from starting; finally clears the flag on failure or
    // cancellation too. The string result of savePhotoToGallery becomes the message.
    val savePhoto: () -> Unit = {
        if (!saving) {
            scope.launch {
                saving = true
                try {
                    saveMessage = savePhotoToGallery(context, photo)
                } finally {
                    saving = false
                }
            }
        }
    }
    // Launched only below API 29 when the storage permission is missing; on grant the save runs,
    // on denial a message is shown instead.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            savePhoto()
        } else {
            saveMessage = uiText(R.string.copy_64ca5c208d59, "Нет разрешения на сохранение фото")
        }
    }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var zoomJob by remember { mutableStateOf<Job?>(null) }
    // Written by onSizeChanged and zero until the dialog's first layout.
    var viewport by remember { mutableStateOf(Size.Zero) }
    // Drag direction is decided by the total movement from this start point, not by each small
    // delta.
    var dragOrigin by remember { mutableStateOf(Offset.Zero) }
    val closingState = remember { mutableStateOf(false) }
    var closing by closingState
    var pageJob by remember { mutableStateOf<Job?>(null) }
    var pageGeneration by remember { mutableIntStateOf(0) }
    // The id at first composition. The thumbnail opening transform applies only while this photo
    // is shown, and its zoom survives viewport changes.
    val openingPhoto = remember { photo.id }
    // 0 means hidden and 1 fully shown; it drives the background alpha and the enter and exit
    // transforms.
    val reveal = remember { Animatable(0f) }
    // Uses the decoded bitmap's dimensions when present, otherwise the dimensions stored on the
    // photo.
    val fitted = fittedPhotoSize(
        viewport,
        Size(
            (currentBitmap?.width ?: photo.width).toFloat(),
            (currentBitmap?.height ?: photo.height).toFloat()
        )
    )
    val fittedSize by rememberUpdatedState(fitted)
    // Reveal waits for a non-zero viewport, so the opening transform has real sizes to work from.
    val ready = viewport.width > 0f && viewport.height > 0f
    LaunchedEffect(ready) {
        if (ready && !closing) {
            reveal.animateTo(1f, tween(260))
        }
    }
    // Runs on a photo change and on a viewport change. A new photo resets zoom and pan, while the
    // opening photo keeps its scale and only has its offset recomputed. Setting targetScale to
    // scale ends the gap that busy reports for a cancelled double-tap.
    LaunchedEffect(photo.id, viewport) {
        zoomJob?.cancel()
        if (photo.id != openingPhoto) {
            scale = 1f
            offset = Offset.Zero
        }
        targetScale = scale
        offset = boundedPhotoOffset(offset, scale, fitted, viewport)
    }
    // closing makes this run once. Every gesture job is cancelled, and the dismiss generation is
    // bumped so a settle still finishing leaves dismissJob alone. dismissDrag is left as it is, so
    // the photo exits from where it was dragged before close() is called.
    val requestClose: () -> Unit = {
        if (!closing) {
            closing = true
            pageJob?.cancel()
            paging = false
            swipeDistance = 0f
            dismissGeneration++
            dismissJob?.cancel()
            zoomJob?.cancel()
            scope.launch {
                reveal.animateTo(0f)
                close()
            }
        }
    }

    // Negative pages lead to the next photo, positive ones to the previous photo
    fun settlePage(page: Int, velocity: Float = 0f) {
        // page 0 has no target, so it always takes the spring-back branch below.
        val target = when {
            page < 0 -> nextPhoto
            page > 0 -> previousPhoto
            else -> null
        }
        val targetBitmap = if (page < 0) nextBitmap else previousBitmap
        val navigate = if (page < 0) goNext else goPrevious
        // Each call starts a new generation; a job whose animation ends after a newer call returns
        // at the generation check.
        pageJob?.cancel()
        val generation = ++pageGeneration
        // Spring-back path. For example, swiping right with no previous photo animates
        // swipeDistance back to 0 and leaves paging false.
        if (!ready || closing || saving || target == null || navigate == null) {
            pageJob = scope.launch {
                animate(swipeDistance, 0f, velocity) { value, _ -> swipeDistance = value }
            }
            return
        }
        zoomJob?.cancel()
        paging = true
        // Width is captured now, so a resize during the animation does not change the end point.
        val width = viewport.width
        pageJob = scope.launch {
            // Moving to -width puts the next page (drawn at +width) at 0. For example, with width
            // 1080, next sits at -1080 + 1080 = 0 when the animation ends.
            animate(swipeDistance, if (page < 0) -width else width, velocity) { value, _ ->
                swipeDistance = value
            }
            if (pageGeneration != generation) return@launch
            // Previews are captured before navigate(), so after the caller swaps photos the new
            // current page and the old photo, now a neighbour, both have bitmaps to draw.
            leavingPreview = currentBitmap?.let { photo to it }
            slidingPreview = targetBitmap?.let { target to it }
            scale = 1f
            targetScale = 1f
            offset = Offset.Zero
            // swipeDistance is reset right after navigate() in the same step, so the swapped-in
            // photo in slot 0 is drawn centred.
            navigate()
            swipeDistance = 0f
            paging = false
        }
    }

    // A swipe toward a neighbour that is still loading waits until it arrives
    val onSettlePage: (Int, Float) -> Unit = { page, velocity ->
        if (page != 0 && navigationLoading && (if (page < 0) nextPhoto == null else previousPhoto == null)) {
            pendingPage = page
        } else {
            settlePage(page, velocity)
        }
    }
    val settlePageAction by rememberUpdatedState(onSettlePage)
    // Keyed on loading and both neighbour ids, so it re-runs when loading stops or a neighbour
    // arrives; the deferred page settles with zero velocity.
    LaunchedEffect(navigationLoading, previousPhoto?.id, nextPhoto?.id) {
        if (!navigationLoading && pendingPage != 0) {
            val page = pendingPage
            pendingPage = 0
            settlePage(page)
        }
    }
    val currentRequestClose by rememberUpdatedState(requestClose)

    // Springs dismissDrag back to 0. Before layout (zero height) it snaps to 0 instead of
    // animating.
    fun settleDismiss(velocity: Float) {
        if (closing) return
        dismissJob?.cancel()
        if (viewport.height <= 0f) {
            dismissDrag = 0f
            return
        }
        val generation = ++dismissGeneration
        dismissJob = scope.launch {
            animate(dismissDrag, 0f, velocity) { value, _ -> dismissDrag = value }
            if (dismissGeneration == generation) {
                dismissJob = null
            }
        }
    }

    val onSettleDismiss: (Float) -> Unit = { velocity -> settleDismiss(velocity) }
    val settleDismissAction by rememberUpdatedState(onSettleDismiss)
    // Toggles between 1x and 2x based on targetScale, so a second tap during an animation reverses
    // it. The tapped point is moved toward the centre: in a 1000x2000 viewport, a tap at (300,
    // 500) zooming to 2 gives an end offset of (200, 500). boundedPhotoOffset is applied on every
    // frame.
    val onDoubleTap: (Offset) -> Unit = { tap ->
        if (!closing && !paging) {
            zoomJob?.cancel()
            val startScale = scale
            val endScale = if (targetScale > 1f) 1f else 2f
            val startOffset = offset
            val endOffset = if (endScale > 1f) {
                Offset(viewport.width / 2f - tap.x, viewport.height / 2f - tap.y) * (endScale - 1f)
            } else {
                Offset.Zero
            }
            targetScale = endScale
            zoomJob = scope.launch {
                animate(0f, 1f) { progress, _ ->
                    scale = startScale + (endScale - startScale) * progress
                    offset = boundedPhotoOffset(lerp(startOffset, endOffset, progress), scale, fittedSize, viewport)
                }
            }
        }
    }
    val toggleZoomAction by rememberUpdatedState(onDoubleTap)
    // For view-once photos the dialog window gets the secure flag, which blocks screenshots and
    // screen recording of it.
    val secure = if (photo.viewOnce) SecureFlagPolicy.SecureOn else SecureFlagPolicy.Inherit
    // Full width with the decor not fitting system windows lets the dialog draw edge to edge,
    // which is why the overlays add status and navigation bar padding.
    val properties = DialogProperties(
        securePolicy = secure,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false
    )
    // Back press and outside dismiss both go through requestClose, so the exit animation runs
    // before close().
    Dialog(onDismissRequest = requestClose, properties = properties) {
        val progress = reveal.value
        // A 500 px drag in a 2000 px viewport gives 0.25, so the background alpha becomes progress
        // times 0.75. coerceAtLeast(1f) avoids dividing by zero before layout.
        val dismissFraction = (abs(dismissDrag) / viewport.height.coerceAtLeast(1f)).coerceIn(0f, 1f)
        // Requires a non-zero fitted width because the opening start scale divides by it.
        val opening = openingBounds?.takeIf { photo.id == openingPhoto && fitted.width > 0f }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = progress * (1f - dismissFraction)))
                .onSizeChanged { viewport = it.toSize() }
                .pointerInput(photo.id) {
                    // Long press saves non-view-once photos; below API 29 it first asks for the
                    // storage permission if it is missing.
                    detectTapGestures(
                        onDoubleTap = { toggleZoomAction(it) },
                        onLongPress = {
                            if (!photo.viewOnce && !saving) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                                    ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    savePhoto()
                                } else {
                                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                }
                            }
                        }
                    )
                }
                .pointerInput(photo.id) {
                    // Horizontal drags feed swipeDistance, vertical ones dismissDrag, and drags
                    // while zoomed feed offset.
                    detectDragGestures(
                        onDragStart = { start ->
                            transforming = true
                            dragOrigin = start
                        },
                        onDragEnd = {
                            transforming = false
                            when {
                                // Releasing a drag while zoomed leaves the pan where it is. The
                                // dismiss check comes before the swipe checks.
                                closing || paging || scale > 1f -> Unit
                                abs(dismissDrag) > swipeThreshold -> currentRequestClose()
                                dismissDrag != 0f -> settleDismissAction(0f)
                                // A release at -50 px with a 40 px threshold settles to page -1,
                                // which is the next photo.
                                swipeDistance <= -swipeThreshold -> settlePageAction(-1, 0f)
                                swipeDistance >= swipeThreshold -> settlePageAction(1, 0f)
                                else -> settlePageAction(0, 0f)
                            }
                        },
                        onDragCancel = {
                            transforming = false
                            if (!closing && !paging) {
                                // A cancelled gesture springs back both the dismiss drag and the
                                // swipe.
                                settleDismissAction(0f)
                                settlePageAction(0, 0f)
                            }
                        }
                    ) { change, drag ->
                        change.consume()
                        // The branch is chosen again for every event, so a drag that changes
                        // direction can add to both dismissDrag and swipeDistance.
                        if (!closing && !paging) {
                            val moved = change.position - dragOrigin
                            when {
                                // Cancelling the zoom animation stops it from overwriting the
                                // offset being dragged.
                                scale > 1f -> {
                                    zoomJob?.cancel()
                                    offset = boundedPhotoOffset(offset + drag, scale, fittedSize, viewport)
                                }
                                abs(moved.y) > abs(moved.x) -> {
                                    // A new dismiss drag takes over from a settle still running.
                                    dismissJob?.cancel()
                                    dismissDrag += drag.y
                                }
                                else -> swipeDistance += drag.x
                            }
                        }
                    }
                }
        ) {
            // Pages are drawn in list order, so later slots are drawn over earlier ones; a page
            // without a bitmap is skipped.
            for ((page, relativePage) in pages) {
                val pageBitmap = bitmapByPhoto[page] ?: continue
                val isCurrent = relativePage == 0
                Image(
                    bitmap = pageBitmap.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Neighbours are always drawn at scale 1.
                            var pageScale = if (isCurrent) scale else 1f
                            var shiftX = 0f
                            var shiftY = 0f
                            if (isCurrent && opening != null) {
                                // Grows out of the tapped thumbnail while revealing
                                val startScale = opening.width / fitted.width
                                // A 200 px wide thumbnail with a 1000 px fitted width starts at
                                // 0.2; at progress 0.5 the page is drawn at 0.6 times scale.
                                pageScale *= startScale + (1f - startScale) * progress
                                // The shift starts at the offset from the viewport centre to the
                                // thumbnail centre and shrinks to 0 as the reveal completes.
                                shiftX = (opening.center.x - viewport.width / 2f) * (1f - progress)
                                shiftY = (opening.center.y - viewport.height / 2f) * (1f - progress)
                            }
                            translationX = swipeDistance + relativePage * viewport.width +
                                if (isCurrent) offset.x + shiftX else 0f
                            // Neighbours do not follow the vertical dismiss drag or the pan.
                            translationY = if (isCurrent) dismissDrag + offset.y + shiftY else 0f
                            scaleX = pageScale
                            scaleY = pageScale
                            // Without opening bounds the current page fades in with the reveal;
                            // with them it stays opaque and grows instead.
                            alpha = if (isCurrent && opening == null) progress else 1f
                        }
                )
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = requestClose) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                }
                Text(position.orEmpty(), color = Color.White, modifier = Modifier.weight(1f))
                // Share and save are hidden for view-once photos.
                if (!photo.viewOnce) {
                    photoActionButtons(sharePhoto, currentBitmap, context, permissionLauncher, savePhoto, savingState,
                        closingState, transformingState, Modifier.padding(start = 8.dp))
                }
            }
            // A save message takes priority over the navigation error.
            val message = saveMessage ?: navigationError
            if (message != null) {
                Text(
                    message,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(16.dp)
                )
            }
            if (loading || saving) {
                CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

/** Settles a horizontal swipe, either sliding to the neighbouring photo or back to the current one. */
private fun settlePage(
    commit: Boolean,
    velocityPxPerSecond: Float,
    scope: CoroutineScope,
    animating: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    onBackState: State<(() -> Unit)?>,
    onForwardState: State<(() -> Unit)?>,
    transitionGeneration: MutableIntState,
    currentZoomAnimation: MutableState<Job?>,
    publishedZoom: MutableFloatState,
    liveZoom: MutableFloatState,
    translation: MutableState<Offset>,
    currentBitmap: Bitmap?,
    offsetState: MutableFloatState,
    sizeState: MutableState<Size>,
    currentPhoto: Photo?,
    currentPreview: MutableState<Pair<Photo?, Bitmap>?>,
    nextPreview: MutableState<Pair<Photo?, Bitmap>?>,
    swipeJob: MutableState<Job?>,
    direction: Int,
    previousPhoto: Photo?,
    nextPhoto: Photo?,
    previousBitmap: Bitmap?,
    nextBitmap: Bitmap?,
) {
    // Returns without any animation when a transition is already running, the viewer is closing or
    // finishing, or commit is false.
    if (animating.value || closing.value || finishing.value || !commit) return
    // Here a negative direction means previous and a positive one means next.
    val target = when {
        direction < 0 -> previousPhoto
        direction > 0 -> nextPhoto
        else -> null
    }
    val completion = when {
        direction < 0 -> onBackState.value
        direction > 0 -> onForwardState.value
        else -> null
    }
    val targetBitmap = if (direction < 0) previousBitmap else nextBitmap
    val transitionReady = target != null && completion != null
    // The new generation lets the finally block below tell whether a newer swipe has started
    // since.
    transitionGeneration.intValue += 1
    val generation = transitionGeneration.intValue
    // Zoom and pan are reset before the slide starts.
    animating.value = true
    currentZoomAnimation.value?.cancel()
    publishedZoom.floatValue = 1f
    liveZoom.floatValue = 1f
    translation.value = Offset.Zero
    swipeJob.value = scope.launch {
        try {
            val startX = offsetState.floatValue
            // The end point is one full width in the swipe direction, or 0 to spring back when
            // there is no target or no completion.
            val endX = if (transitionReady) {
                direction * sizeState.value.width
            } else {
                0f
            }
            val initialSpeed = photoSettleVelocity(
                velocity = velocityPxPerSecond,
                width = sizeState.value.width,
            )
            // A damping ratio of 1 gives no overshoot, and the clamp keeps the offset within plus
            // or minus one width.
            animate(
                initialValue = startX,
                targetValue = endX,
                initialVelocity = initialSpeed,
                animationSpec = spring(
                    dampingRatio = 1f,
                    stiffness = 950f,
                    visibilityThreshold = 1f,
                ),
            ) { value, _ -> offsetState.floatValue = value.coerceIn(-sizeState.value.width, sizeState.value.width) }

            // Completion runs only when this is still the newest transition and the viewer is not
            // closing; transitionReady guarantees that target and completion are non-null here.
            if (transitionReady && !closing.value && generation == transitionGeneration.intValue) {
                currentPreview.value = currentBitmap?.let { currentPhoto to it }
                nextPreview.value = targetBitmap?.let { target!! to it }
                completion!!.invoke()
            }
        } finally {
            // A newer swipe owns the state once the generation has moved on.
            if (generation == transitionGeneration.intValue) {
                // finally also runs on cancellation, so the offset and animating flag are reset
                // for this generation either way.
                offsetState.floatValue = 0f
                animating.value = false
            }
        }
    }
}

/** Double-tap on the settled current photo. */
private fun doubleTapCurrent(
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    animating: MutableState<Boolean>,
    currentZoomAnimation: MutableState<Job?>,
    publishedZoom: MutableFloatState,
    liveZoom: MutableFloatState,
    translation: MutableState<Offset>,
    pageSize: State<Size>,
    mediaSize: MutableState<Size>,
    position: Offset,
) {
    // Ignored while closing or during a swipe transition.
    if (closing.value || animating.value) return
    val animation = currentZoomAnimation.value
    // While a zoom animation runs, the next step is computed from the zoom it is heading to,
    // stored in liveZoom. Otherwise it is computed from the zoom on screen.
    val zoomBase = if (animation?.isActive == true) liveZoom.floatValue else publishedZoom.floatValue
    val target = nextPhotoZoom(zoomBase)
    currentZoomAnimation.value?.cancel()
    // The animation itself starts from the zoom currently drawn, not from the base used to pick
    // the target.
    val start = publishedZoom.floatValue
    val startTranslation = translation.value
    val endTranslation = photoZoomOffset(
        tap = position,
        offset = startTranslation,
        scale = start,
        target = target,
        viewport = pageSize.value,
        fitted = mediaSize.value,
    )
    // liveZoom records the target right away, so a tap during this animation steps on from it.
    liveZoom.floatValue = target
    currentZoomAnimation.value = scope.launch {
        doubleTapAnimation(
            start = start,
            end = target,
            startTranslation = startTranslation,
            endTranslation = endTranslation,
            publishedZoom = publishedZoom,
            translation = translation,
        )
    }
}

// Steps zoom and pan together from the start to the end of a double-tap.
private suspend fun doubleTapAnimation(
    start: Float,
    end: Float,
    startTranslation: Offset,
    endTranslation: Offset,
    publishedZoom: MutableFloatState,
    translation: MutableState<Offset>,
) {
    // Uses animate's default spec; the same progress value drives both the zoom and the
    // translation, so they stay in step.
    animate(0f, 1f) { progress, _ ->
        publishedZoom.floatValue = start + (end - start) * progress
        translation.value = lerp(startTranslation, endTranslation, progress)
    }
}

// This excerpt holds the viewer's state helpers, the layout and transform callbacks for a single
// photo, and the action buttons. It reads and writes state through these accessors:
// fun MutableFloatState.readScale(): Float
// fun MutableFloatState.readDragX(): Float
// fun MutableFloatState.readDragY(): Float
// fun MutableState<Boolean>.readSaving(): Boolean
// fun MutableState<Boolean>.readDismissing(): Boolean
// fun MutableState<Boolean>.readZooming(): Boolean
// fun MutableState<Offset>.readImageOffset(): Offset
// fun MutableState<Size>.readContainerSize(): Size
// fun MutableState<Size>.writeContainerSize(value: Size)
// fun MutableState<Offset>.readRootOffset(): Offset
// fun MutableState<Offset>.writeRootOffset(value: Offset)

internal fun onImageLayoutPositioned(
	view: View,
	containerSize: MutableState<Size>,
	rootOffset: MutableState<Offset>,
	coordinates: LayoutCoordinates,
) {
	// The container size comes straight from the node's measured size.
	containerSize.writeContainerSize(Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat()))
	val location = IntArray(2)
	// Adding the view's screen location to the node's position in the root gives the node's
	// top-left on screen. applyImageTransform subtracts this from sourceBounds.
	view.getLocationOnScreen(location)
	rootOffset.writeRootOffset(
		Offset(location[0].toFloat(), location[1].toFloat()) + coordinates.positionInRoot(),
	)
}

internal fun applyImageTransform(
	offset: Int,
	sourceBounds: Rect?,
	enterProgress: Animatable<Float, AnimationVector1D>,
	photo: Photo,
	currentId: String,
	currentSize: Size,
	rootOffset: MutableState<Offset>,
	containerSize: MutableState<Size>,
	scale: MutableFloatState,
	imageOffset: MutableState<Offset>,
	dragX: MutableFloatState,
	dragY: MutableFloatState,
	graphicsLayer: GraphicsLayerScope,
) {
	// Neighbour pages are unscaled and placed one container width per slot away. They are visible
	// only when not zoomed and when dragX points toward them: offset 1 with dragX -30 gives -30,
	// so it is shown.
	if (offset != 0) {
		graphicsLayer.scaleX = 1f
		graphicsLayer.scaleY = 1f
		graphicsLayer.translationX = dragX.readDragX() + offset * containerSize.readContainerSize().width
		graphicsLayer.translationY = 0f
		graphicsLayer.alpha = if (scale.readScale() <= 1f && dragX.readDragX() * offset < 0f) 1f else 0f
		return
	}

	// Opening bounds apply only to the photo whose id matches currentId, and only when both widths
	// are positive.
	val source = sourceBounds?.takeIf { photo.id == currentId && it.width > 0f && currentSize.width > 0f }
	// Starts at the thumbnail-to-image width ratio, or at 0.92 when there are no opening bounds.
	val fromScale = source?.width?.div(currentSize.width) ?: 0.92f
	val fromOffset = source?.let {
		// Moves the screen-space centre of the source into container coordinates, then measures it
		// from the container centre.
		val sourceCenter = it.center - rootOffset.readRootOffset()
		sourceCenter - Offset(
			containerSize.readContainerSize().width / 2f,
			containerSize.readContainerSize().height / 2f,
		)
	} ?: Offset.Zero
	val progress = enterProgress.value
	// Interpolates from the start scale to the live zoom as the enter progress goes from 0 to 1.
	graphicsLayer.scaleX = fromScale + (scale.readScale() - fromScale) * progress
	graphicsLayer.scaleY = graphicsLayer.scaleX
	val interpolatedOffset = fromOffset + (imageOffset.readImageOffset() - fromOffset) * progress
	// Horizontal drag moves the page only when it is not zoomed, while vertical drag always
	// applies.
	graphicsLayer.translationX = interpolatedOffset.x +
		if (scale.readScale() <= 1f) dragX.readDragX() else 0f
	graphicsLayer.translationY = interpolatedOffset.y + dragY.readDragY()
	graphicsLayer.alpha = if (source != null) 1f else enterProgress.value
}

@Composable
private fun photoActionButtons(
	onShare: (() -> Unit)?,
	currentBitmap: Bitmap?,
	context: Context,
	storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
	onSave: () -> Unit,
	isSaving: MutableState<Boolean>,
	isDismissing: MutableState<Boolean>,
	isZooming: MutableState<Boolean>,
	actionModifier: Modifier,
) {
	// The share button appears only when a share action exists.
	onShare?.let { share ->
		PhotoViewerActionButton(
			icon = ShumIcons.Share,
			label = uiText(R.string.feedback552_share, "Поделиться"),
			enabled = !isSaving.readSaving() && !isDismissing.readDismissing() && !isZooming.readZooming(),
			modifier = actionModifier.testTag("share-photo"),
			onClick = share,
		)
	}
	// Below API 29 without the storage permission, the permission is requested, and the launcher's
	// callback performs the save on grant.
	val saveAction = remember(context, storagePermissionLauncher, onSave) {
		{
			val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
				ContextCompat.checkSelfPermission(
					context,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
				) != PackageManager.PERMISSION_GRANTED
			if (needsPermission) {
				storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			} else {
				onSave()
			}
		}
	}
	// Save stays disabled until a bitmap exists, and while saving, dismissing or dragging. In
	// SinglePhotoViewer those last two are closingState and transformingState.
	PhotoViewerActionButton(
		icon = ShumotekaIcons.download,
		label = if (isSaving.readSaving()) {
			uiText(R.string.copy_9c27c381dd8b, "Сохраняем…")
		} else {
			uiText(R.string.copy_b4d30cae5289, "Сохранить")
		},
		enabled = currentBitmap != null && !isSaving.readSaving() && !isDismissing.readDismissing() && !isZooming.readZooming(),
		modifier = actionModifier.testTag("save-photo"),
		busy = isSaving.readSaving(),
		onClick = saveAction,
	)
}

private fun MutableFloatState.writeScale(value: Float) {
	floatValue = value
}

private fun MutableFloatState.writeDragX(value: Float) {
	floatValue = value
}

private fun MutableFloatState.writeDragY(value: Float) {
	floatValue = value
}

private fun MutableState<Pair<Photo, Bitmap>?>.writeLoadedPhoto(value: Pair<Photo, Bitmap>) {
	this.value = value
}

private fun MutableState<Pair<Photo, Bitmap>?>.writePendingPhoto(value: Pair<Photo, Bitmap>?) {
	this.value = value
}

private fun State<Int>.readPage(): Int = value

private fun MutableState<Bitmap?>.writeBitmap(value: Bitmap?) {
	this.value = value
}

private fun MutableFloatState.writeBaseScale(value: Float) {
	floatValue = value
}

private fun MutableState<Job?>.writeLoadJob(value: Job?) {
	this.value = value
}

private fun MutableState<Job?>.writeSaveJob(value: Job?) {
	this.value = value
}

private fun MutableState<Job?>.writeAnimationJob(value: Job?) {
	this.value = value
}

private fun MutableIntState.writePage(value: Int) {
	intValue = value
}

private fun MutableIntState.writePageCount(value: Int) {
	intValue = value
}

private fun State<Boolean>.readChromeVisible(): Boolean = value

private fun State<() -> Unit>.readOnDismiss(): () -> Unit = value

private fun State<(() -> Unit)?>.readOnShare(): (() -> Unit)? = value

private fun MutableState<String?>.writeCaption(value: String?) {
	this.value = value
}

private fun State<(Int, Float) -> Unit>.readOnPageChanged(): (Int, Float) -> Unit = value

private fun State<() -> Unit>.readOnClose(): () -> Unit = value

private fun State<(Float) -> Unit>.readOnDrag(): (Float) -> Unit = value

private fun State<(Offset) -> Unit>.readOnTap(): (Offset) -> Unit = value

private fun MutableIntState.writeSettledPage(value: Int) {
	intValue = value
}

private fun State<Size>.readCurrentSize(): Size = value

/**
 * Each reader returns the holder's current value, so reads inside composition or a graphicsLayer
 * block are tracked by the snapshot system.
 */
private fun MutableFloatState.readScale(): Float = floatValue

private fun MutableFloatState.readDragX(): Float = floatValue

private fun MutableFloatState.readDragY(): Float = floatValue

private fun MutableState<Boolean>.readSaving(): Boolean = value

private fun MutableState<Boolean>.readDismissing(): Boolean = value

private fun MutableState<Boolean>.readZooming(): Boolean = value

private fun MutableState<Offset>.readImageOffset(): Offset = value

private fun MutableState<Size>.readContainerSize(): Size = value

private fun MutableState<Size>.writeContainerSize(value: Size) {
	this.value = value
}

private fun MutableState<Offset>.readRootOffset(): Offset = value

private fun MutableState<Offset>.writeRootOffset(value: Offset) {
	this.value = value
}
