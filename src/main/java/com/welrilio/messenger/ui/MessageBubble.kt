/*
 * Draws one chat message as a row holding an optional avatar, a bordered bubble and a long-press
 * action menu. MessageBubble owns the menu flag and the bubble's frame. It hands the body to
 * MessageContent, which tries each media or event kind in a fixed order and falls back to text
 * with mentions and a pencil underline. The same menu opener is passed down, so media bubbles that
 * take a long-press callback open this same menu. Reactions and the time and status footer travel
 * as composable lambdas, so each content kind decides where they sit.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.ReactionKind
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.displayAcceptedTitle
import com.welrilio.messenger.gestures.displayAction
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.media.VoicePlayback
import com.welrilio.messenger.media.photoPreview
import com.welrilio.messenger.stickers.Sticker

/**
 * One message: the sender in groups, the quoted reply, the content of its kind with time and
 * status, the reactions; a long press opens the actions the caller allows (null means not
 * allowed).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: Message,
    appearance: ChatAppearance,
    senderName: String?,
    senderAvatarId: String?,
    showAvatar: Boolean,
    replyTo: Message?,
    replySenderName: String?,
    highlighted: Boolean,
    bookmarked: Boolean,
    onToggleBookmark: (() -> Unit)?,
    bookmarkAnimationRevision: Int,
    onForward: (() -> Unit)?,
    onReplyClick: () -> Unit,
    onCopy: () -> Unit,
    onReply: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onReact: ((ReactionKind) -> Unit)?,
    reactionPeople: Map<String, ReactionPerson>,
    onRetry: (() -> Unit)?,
    onToggleSelection: (() -> Unit)?,
    mediaProtected: Boolean,
    encryptionReady: Boolean,
    onMention: ((String) -> Unit)?,
    ownDeviceId: String?,
    voicePlayback: VoicePlayback,
    onParticipantClick: () -> Unit,
    onGloballyPositioned: (TextLayoutResult) -> Unit,
    onFramePositioned: (Offset) -> Unit,
    drawingModifier: Modifier,
    onAcceptGesture: (() -> Unit)? = null,
) {
    val palette = appearance.palette
    val own = message.isOwn
    // Remembered per bubble, so the open menu survives recomposition of the message.
    var menu by remember { mutableStateOf(false) }
    // A long press on the bubble surface and the long-press callback given to photo, video note,
    // clip and music bubbles both run this lambda.
    val openMenu = { menu = true }
    // Passed down as the function pencil::value rather than a number, so the changing progress is
    // read only where the underline draws.
    val pencil = rememberPencilProgress(bookmarkAnimationRevision)
    // Own messages line up at the end side of the row and incoming ones at the start side, and the
    // inner column mirrors this.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
            .testTag("message-${message.clientId}"),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Own messages never get an avatar, even when showAvatar is true.
        if (showAvatar && !own) {
            Box(Modifier.padding(end = 6.dp).size(34.dp).clickable(onClick = onParticipantClick)) {
                AvatarImage(senderAvatarId, senderName, Modifier.size(34.dp))
            }
        }
        // Caps the bubble at 320dp, so long text wraps instead of spanning the screen.
        Column(Modifier.widthIn(max = 320.dp), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
            // onClick is an empty lambda, so a plain tap does nothing and only the long press
            // acts. The shape variant is chosen from the message's clientId. A highlighted message
            // gets a 2dp accent border; any other message gets a 1dp border in the outgoing or
            // incoming outline colour.
            Surface(
                modifier = drawingModifier.combinedClickable(onLongClick = openMenu, onClick = {}),
                shape = messageBubbleShape(appearance, own, comicBubbleVariant(message.clientId)),
                color = if (own) palette.outgoingBubble else palette.incomingBubble,
                contentColor = if (own) palette.outgoingText else palette.incomingText,
                border = BorderStroke(
                    if (highlighted) 2.dp else 1.dp,
                    if (highlighted) palette.accent else if (own) palette.outgoingOutline else palette.incomingOutline,
                ),
            ) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Uses the avatar's condition plus a non-null name, so a name never appears on
                    // own messages.
                    if (showAvatar && !own && senderName != null) {
                        Text(senderName, color = palette.accent, style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.clickable(onClick = onParticipantClick))
                    }
                    // The quoted body goes through photoPreview and is cut to two lines with an
                    // ellipsis; tapping the quote calls onReplyClick.
                    if (replyTo != null) {
                        Column(
                            Modifier.fillMaxWidth().clickable(onClick = onReplyClick)
                                .padding(vertical = 2.dp).testTag("reply-quote-${message.clientId}"),
                        ) {
                            replySenderName?.let { Text(it, color = palette.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium) }
                            Text(photoPreview(replyTo.body), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // MessageContent runs the trailing lambda after each kind's content. Badges
                    // appear only if some like has liked set. One ReactionAuthorBadges is then
                    // drawn per ReactionKind entry, in enum order, each given only that kind's
                    // likes, and that list may be empty.
                    MessageContent(message, palette, mediaProtected, onMention, voicePlayback, onRetry, openMenu,
                        onGloballyPositioned, onFramePositioned, pencil::value, bookmarked, onAcceptGesture) {
                        if (message.likes.any { it.liked }) ReactionKind.entries.forEach { kind ->
                            ReactionAuthorBadges(message.likes.filter { it.kind == kind }, reactionPeople, kind)
                        }
                    }
                }
            }
        }
        // Reply and copy always show. Every other item shows only when its callback is non-null,
        // and each item closes the menu before running its action.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The picker is given encryptionReady, and a chosen reaction closes the menu before
            // onReact runs.
            if (onReact != null) ReactionPicker(encryptionReady) { menu = false; onReact(it) }
            DropdownMenuItem(text = replyText, leadingIcon = replyIcon, onClick = { menu = false; onReply() })
            onForward?.let { DropdownMenuItem(text = forwardText, leadingIcon = forwardIcon, onClick = { menu = false; it() }) }
            onEdit?.let { DropdownMenuItem(text = editText, leadingIcon = editIcon, onClick = { menu = false; it() }) }
            DropdownMenuItem(text = copyText, leadingIcon = copyIcon, onClick = { menu = false; onCopy() })
            onToggleBookmark?.let {
                DropdownMenuItem(text = { Text(uiText(R.string.copy_28a3e0bcf0df, "На карандаше")) }, leadingIcon = pencilBookmarkIcon,
                    onClick = { menu = false; it() })
            }
            onToggleSelection?.let {
                DropdownMenuItem(text = { Text(uiText(R.string.selection_select, "Выбрать")) }, onClick = { menu = false; it() })
            }
            onRetry?.let { DropdownMenuItem(text = { Text(uiText(R.string.copy_5189135a6110, "Повторить")) }, onClick = { menu = false; it() }) }
            onDelete?.let { DropdownMenuItem(text = recallWordsErrorText, leadingIcon = deleteAllIcon, onClick = { menu = false; it() }) }
        }
    }
}

/** The content of [message] by its kind; plain text carries the time and status footer. */
@Composable
private fun MessageContent(
    message: Message,
    palette: ChatPalette,
    mediaProtected: Boolean,
    onMention: ((String) -> Unit)?,
    voicePlayback: VoicePlayback,
    onRetry: (() -> Unit)?,
    onLongClick: () -> Unit,
    onTextLayout: (TextLayoutResult) -> Unit,
    onTextPositioned: (Offset) -> Unit,
    pencil: () -> Float,
    bookmarked: Boolean,
    onAcceptGesture: (() -> Unit)?,
    reactions: @Composable () -> Unit,
) {
    val body = message.body
    val metadata: @Composable () -> Unit = { MessageMetadata(message, palette, mediaProtected, onRetry) }
    // A message deleted for everyone skips every kind below and falls through to the text path.
    if (!message.deletedForEveryone) {
        // The first kind that matches wins. Each branch draws its content, then the footer and the
        // reactions, and returns, so no later parser runs; the order decides which kind a body
        // that matches several is shown as.
        Photo.from(message)?.let { PhotoBubble(it, onLongClick, message.isOwn, palette = palette); metadata(); reactions(); return }
        // Voice is the one branch that hands the footer to its bubble as a parameter instead of
        // calling metadata() after it.
        Voice.parse(body)?.let { VoiceBubble(it, playback = voicePlayback, footer = metadata); reactions(); return }
        VideoNote.parse(body)?.let { VideoNoteBubble(it, onLongClick = onLongClick); metadata(); reactions(); return }
        VideoClip.parse(body)?.let { VideoClipBubble(it, onLongClick); metadata(); reactions(); return }
        Music.parse(body)?.let { MusicBubble(it, onMenu = onLongClick); metadata(); reactions(); return }
        MusicSelection.from(message)?.let { MaterialTrackRow(uiText(R.string.copy_26d99df6eab5, "Музыка"), it, listOf(it), message.clientId); metadata(); reactions(); return }
        PlaylistAttachment.parse(body)?.let { PlaylistBubble(it); metadata(); reactions(); return }
        Sticker.from(message)?.let { StickerBubble(it); metadata(); reactions(); return }
        // The accept button appears only when the gesture has no acceptance and the caller passed
        // onAcceptGesture.
        GestureEvent.from(message)?.let { gesture ->
            GestureBubble(message, gesture)
            // A reciprocal gesture shows its acceptance, or offers the reader to accept it.
            if (message.gestureAcceptance != null) Text(gesture.kind.displayAcceptedTitle, style = MaterialTheme.typography.labelLarge)
            else onAcceptGesture?.let { ShumButton(gesture.kind.displayAction, it, testTag = "accept-gesture-${message.clientId}") }
            metadata(); reactions(); return
        }
        PlaceMessage.from(message)?.let { PlaceBubble(it, message.isOwn); metadata(); reactions(); return }
    }
    // Keyed by body, so unwrapping forwarded content and finding mentions rerun only when the body
    // changes.
    val text = remember(body) { MentionText.fromBody(ForwardedContent.unwrap(body)) }
    // PencilTextGeometry is remembered once for this call site and shared with the underline
    // drawing. The bookmarked test tag is added only while bookmarked is true.
    Box(
        Modifier.pencilUnderline(remember { PencilTextGeometry() }, pencil, palette.accent)
            .then(if (bookmarked) Modifier.testTag("bookmarked-${message.clientId}") else Modifier)
    ) {
        // On the text path BubbleTextWithMetadata receives both reactions and metadata and places
        // them itself.
        BubbleTextWithMetadata(
            text = text.text,
            color = if (message.isOwn) palette.outgoingText else palette.incomingText,
            mentions = text.mentions,
            onMention = onMention,
            onTextLayout = onTextLayout,
            onTextPositioned = onTextPositioned,
            reactions = reactions,
            metadata = metadata,
        )
    }
}
