/*
 * Shows a full-screen black dialog. At the top it stacks a caller-supplied video preview with a
 * header, a preparation spinner and playback controls, and below that come an optional error strip
 * and a caption-and-send bar. The caller holds all the state and gets edits and actions back
 * through onCaption, onClose and onSend. The ready flag decides whether the controls and caption
 * bar exist at all. The busy flag locks editing and sending, and the sending flag blocks closing
 * and swaps the send icon for a spinner.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/** Full-screen dialog for previewing a prepared video, adding a caption and sending it. */
@Composable
internal fun VideoSendSheet(
    caption: String,
    onCaption: (String) -> Unit,
    ready: Boolean,
    busy: Boolean,
    sending: Boolean,
    status: String?,
    error: String?,
    details: String?,
    onClose: () -> Unit,
    onSend: () -> Unit,
    preview: @Composable BoxScope.() -> Unit,
    controls: @Composable () -> Unit,
) {
    // Back presses and outside taps are ignored while sending. The lambda is remembered with
    // sending and onClose as keys, so it is rebuilt when either changes instead of keeping an old
    // sending value. With usePlatformDefaultWidth off the content can span the whole screen, and
    // with decorFitsSystemWindows off it draws behind the system bars, so the insets are padded by
    // hand below.
    Dialog(
        onDismissRequest = remember(sending, onClose) { { if (!sending) onClose() } },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // White is used for every text and icon drawn over the black or dark backgrounds, often
        // with reduced alpha for secondary text and borders. The dark container colour backs both
        // the error strip and the caption bar.
        val secondaryContent = Color.White
        val elevatedContainer = Color(0xFF151A1D)
        // Because the dialog window draws under the system bars, the navigation bar and IME
        // padding keep the caption bar above the gesture area and the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .navigationBarsPadding()
                .imePadding()
                .testTag("video-send-sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weight gives the preview all the height the error strip and caption bar leave
            // free. It shrinks when either of them appears or the keyboard opens.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("video-draft-preview"),
                contentAlignment = Alignment.Center,
            ) {
                // The preview is drawn first, so the header, spinner and controls in the same Box
                // are layered on top of it.
                preview()
                // The header is pinned to the top over a gradient from 70% black to transparent,
                // which keeps the white title readable on bright frames. The status bar padding
                // pushes it below the system status bar.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = .70f),
                                    Color.Transparent,
                                ),
                            ),
                        )
                        .statusBarsPadding()
                        .padding(end = 16.dp, bottom = 18.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The close button is disabled while sending, matching the dismiss guard on
                    // the dialog. Otherwise it calls onClose directly.
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.testTag("close-video-draft"),
                        enabled = !sending,
                    ) {
                        Icon(
                            ShumIcons.Close,
                            uiText(R.string.media_feedback_8fbe9b75cbdf, "Отмена"),
                            tint = secondaryContent,
                        )
                    }
                    // The weight lets the title column take all the header width left after the
                    // close button.
                    Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                        Text(
                            uiText(R.string.media_feedback_0ae4afb3a79e, "Отправить видео"),
                            color = secondaryContent,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The details line appears only when details is non-null and is dimmed to
                        // 65% alpha beneath the title.
                        details?.let {
                            Text(
                                it,
                                color = secondaryContent.copy(alpha = .65f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // The spinner shows only while the video is not ready and work is under way. When
                // it is neither ready nor busy, the preview area carries only the header. A null
                // status falls back to the default preparing text.
                if (!ready && busy) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        CircularProgressIndicator(color = VideoAccent)
                        Text(
                            status ?: uiText(R.string.media_feedback_ca84d233878f, "Готовим видео…"),
                            modifier = Modifier.padding(horizontal = 24.dp),
                            color = secondaryContent,
                        )
                    }
                }
                // Once ready, the caller's controls sit at the bottom of the preview over a
                // gradient from transparent to 80% black.
                if (ready) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.Black.copy(alpha = .80f),
                                    ),
                                ),
                            )
                            .padding(top = 24.dp, bottom = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { controls() }
                }
            }
            // The error strip sits between the preview and the caption bar and shows whenever
            // error is non-null, whether or not the video is ready.
            error?.let {
                Text(
                    it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(elevatedContainer)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("video-send-error"),
                    color = Color(0xFFFFB4AB),
                )
            }
            // The caption bar is composed only when ready. Bottom alignment keeps the send button
            // level with the lower edge of the field as it grows to four lines.
            if (ready) Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(elevatedContainer)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // An edit that would make the caption longer than 2000 characters is dropped
                // whole, not cut short. For example, pasting 50 characters into a 1990-character
                // caption is rejected, and the field keeps the old 1990 characters. The filter is
                // remembered with onCaption as its key.
                val updateCaption = remember(onCaption) {
                    { value: String ->
                        if (value.length <= 2000) onCaption(value)
                    }
                }
                // The field is disabled while busy, and its text then dims to 70% alpha.
                OutlinedTextField(
                    value = caption,
                    onValueChange = updateCaption,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("video-caption"),
                    enabled = !busy,
                    placeholder = { Text(uiText(R.string.media_feedback_07340676b5d5, "Подпись…")) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 4,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = secondaryContent,
                        unfocusedTextColor = secondaryContent,
                        disabledTextColor = secondaryContent.copy(alpha = .7f),
                        cursorColor = PhotoControlContent,
                        focusedBorderColor = PhotoControlContent,
                        unfocusedBorderColor = secondaryContent.copy(alpha = .25f),
                        focusedPlaceholderColor = secondaryContent.copy(alpha = .6f),
                        unfocusedPlaceholderColor = secondaryContent.copy(alpha = .6f),
                    ),
                )
                // Whether the button is enabled depends only on busy, and the sending flag changes
                // only what the button shows. When disabled, the container fades to 40% alpha.
                FilledIconButton(
                    onClick = onSend,
                    modifier = Modifier
                        .padding(bottom = 4.dp, )
                        .size(48.dp)
                        .testTag("send-video"),
                    enabled = !busy,
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = VideoAccent,
                        contentColor = Color.Black,
                        disabledContainerColor = VideoAccent.copy(alpha = .4f),
                    ),
                ) {
                    // While sending, a 22 dp spinner replaces the send icon inside the 48 dp
                    // circle.
                    if (sending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = secondaryContent,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            ShumIcons.Send,
                            uiText(R.string.media_feedback_ceb68a9287da, "Отправить"),
                        )
                    }
                }
            }
        }
    }
}
