package com.welrilio.messenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.core.content.ContextCompat
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import kotlinx.coroutines.Job

// This excerpt holds the viewer's state helpers, the layout and transform callbacks for a single
// photo, and the action buttons. These members are declared in other parts and used here:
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
	containerSize.writeContainerSize(Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat()))
	val location = IntArray(2)
	// Screen location plus positionInRoot gives the offset that applyImageTransform subtracts from
	// sourceBounds, so both must use the same coordinate space.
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
	// A non-zero offset marks a neighbouring page, shifted by whole container widths. It is shown
	// only while the current photo is unzoomed and dragged toward it: dragX times offset is
	// negative, so offset 1 appears when dragging left.
	if (offset != 0) {
		graphicsLayer.scaleX = 1f
		graphicsLayer.scaleY = 1f
		graphicsLayer.translationX = dragX.readDragX() + offset * containerSize.readContainerSize().width
		graphicsLayer.translationY = 0f
		graphicsLayer.alpha = if (scale.readScale() <= 1f && dragX.readDragX() * offset < 0f) 1f else 0f
		return
	}

	// Use the source rectangle only for the photo that was opened and only when both widths are
	// positive. Otherwise the image enters from a fixed scale and fades in, and the division below
	// never sees a zero width.
	val source = sourceBounds?.takeIf { photo.id == currentId && it.width > 0f && currentSize.width > 0f }
	// Example: a 200 px thumbnail opening a 1000 px wide image gives a start scale of 0.2.
	val fromScale = source?.width?.div(currentSize.width) ?: 0.92f
	val fromOffset = source?.let {
		// rootOffset is subtracted so the source centre becomes container-local, then taken
		// relative to the container centre, since the translation moves the centred image.
		val sourceCenter = it.center - rootOffset.readRootOffset()
		sourceCenter - Offset(
			containerSize.readContainerSize().width / 2f,
			containerSize.readContainerSize().height / 2f,
		)
	} ?: Offset.Zero
	val progress = enterProgress.value
	graphicsLayer.scaleX = fromScale + (scale.readScale() - fromScale) * progress
	graphicsLayer.scaleY = graphicsLayer.scaleX
	val interpolatedOffset = fromOffset + (imageOffset.readImageOffset() - fromOffset) * progress
	graphicsLayer.translationX = interpolatedOffset.x +
		if (scale.readScale() <= 1f) dragX.readDragX() else 0f
	graphicsLayer.translationY = interpolatedOffset.y + dragY.readDragY()
	// With a source rectangle the image grows out of the thumbnail fully opaque. Without one,
	// alpha follows the enter animation.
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
	onShare?.let { share ->
		PhotoViewerActionButton(
			icon = ShumIcons.Share,
			contentDescription = uiText(R.string.feedback552_share, "Поделиться"),
			enabled = !isSaving.readSaving() && !isDismissing.readDismissing() && !isZooming.readZooming(),
			modifier = actionModifier.testTag("share-photo"),
			action = share,
		)
	}
	// Keyed on its inputs so the button gets a stable lambda across recompositions.
	val saveAction = remember(context, storagePermissionLauncher, onSave) {
		{
			// Write permission is checked only below Android Q. From Q onward saving starts at
			// once.
			val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
				ContextCompat.checkSelfPermission(
					context,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
				) != PackageManager.PERMISSION_GRANTED
			if (needsPermission) {
				// onSave is not called here, so the launcher's result callback must start the save
				// once permission is granted.
				storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			} else {
				onSave()
			}
		}
	}
	PhotoViewerActionButton(
		icon = ShumotekaIcons.download,
		contentDescription = if (isSaving.readSaving()) {
			uiText(R.string.copy_9c27c381dd8b, "Сохраняем…")
		} else {
			uiText(R.string.copy_b4d30cae5289, "Сохранить")
		},
		enabled = currentBitmap != null && !isSaving.readSaving() && !isDismissing.readDismissing() && !isZooming.readZooming(),
		modifier = actionModifier.testTag("save-photo"),
		loading = isSaving.readSaving(),
		action = saveAction,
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
