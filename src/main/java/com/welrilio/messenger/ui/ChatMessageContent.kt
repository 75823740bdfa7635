/*
 * Builds the chat bubble for one message as a composable function object: the constructor takes
 * all of the screen's shared state and callbacks, and invoke turns them into a single
 * MessageBubble call. Each tap callback builds a fresh action or handler object from that shared
 * state, such as list state, coroutine scope, coordinator, keyboard and focus, and runs it when
 * tapped. Whether an action is offered is decided on every recomposition by takeIf checks that
 * read State values. The same recorded frame goes to the layout, origin, bounds and drawing
 * recorders and to the delete action, so deletion works on what positioning and drawing stored
 * there.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.ReactionKind
import com.welrilio.messenger.data.canBookmark
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.VoicePlayback
import com.welrilio.messenger.network.StructuredContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Renders a single message bubble of the chat list; actions that are not
// allowed for the message are passed as null.
internal class ChatMessageContent(
    private val message: Message,
    private val selectedIds: MutableState<Set<String>>,
    private val selectedSnapshots: MutableState<Map<String, Message>>,
    private val custody: Set<String>,
    private val onMention: (String) -> Unit,
    private val ownDeviceId: String,
    private val directConversation: Boolean,
    private val socialConversation: SocialConversation?,
    private val participantAvatarIds: Map<String, String>,
    private val bookmarks: MessageBookmarksState,
    private val forwarding: MutableState<Message?>,
    private val viewModel: ChatViewModel,
    private val targetViewportPadding: ChatTargetPadding,
    private val messages: List<Message>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val currentMessages: State<List<Message>>,
    private val initialViewportReady: MutableState<Boolean>,
    private val coordinator: ChatInteractionCoordinator,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val recorded: MessageDisintegration.Frame,
    private val ownHeaderAvatarId: String?,
    private val appearance: ChatAppearance,
    private val clipboard: ClipboardManager,
    private val onParticipantChat: (String) -> Unit,
    private val participantNames: State<Map<String, String>>,
    private val voicePlayback: VoicePlayback,
    private val reactionPeople: Map<String, ReactionPerson>,
    private val messagesById: Map<String, Message>,
    private val highlightedMessageId: MutableState<String?>,
    private val editsAvailable: State<Boolean>,
    private val newerMessageCount: MutableState<Int>,
    private val scrollJob: MutableState<Job?>,
    private val focusRequester: FocusRequester,
    private val deletesAvailable: State<Boolean>,
    private val encryption: State<Map<String, com.welrilio.messenger.network.DirectEncryptionStatus>>,
    private val avatarPreview: MutableState<AvatarPreviewRequest?>
) : @Composable () -> Unit {
    // Reading the State fields here, such as participantNames, editsAvailable, deletesAvailable
    // and encryption, subscribes this bubble to them, so any change recomposes it.
    @Composable
    override operator fun invoke() {
        MessageBubble(
                message = message,
                appearance = appearance,
                senderName = participantNames.value[message.senderDeviceId],
                senderAvatarId = if (showMessageAvatar(directConversation, socialConversation?.isGroup)) {
                    // The avatar id is looked up only when showMessageAvatar allows an avatar, so
                    // senderAvatarId is null whenever showAvatar is false.
                    participantAvatarIds[message.senderDeviceId]
                } else {
                    null
                },
                showAvatar = showMessageAvatar(directConversation, socialConversation?.isGroup),
                replyTo = message.replyToClientMessageId?.let(messagesById::get),
                replySenderName = message.replyToClientMessageId?.let(messagesById::get)
                    ?.senderDeviceId
                    ?.let { participantNames.value[it] },
                highlighted = highlightedMessageId.value == message.clientId,
                bookmarked = bookmarks.messages.any { it.clientId == message.clientId },
                onToggleBookmark = SaveBookmarkAction(bookmarks, message)
                    .takeIf { message.canBookmark() && !bookmarks.busy },
                bookmarkAnimationRevision = if (bookmarks.animatedId == message.clientId) {
                    // Only the bubble whose clientId matches animatedId gets the live revision.
                    // For example, with animatedId "a" and revision 3, bubble "a" receives 3 and
                    // every other bubble receives 0, so only one bubble sees the value change.
                    bookmarks.animationRevision
                } else {
                    0
                },
                onForward = { forwarding.value = message }
                    .takeIf { ForwardedContent.canForward(message) },
                onReplyClick = {
                    message.replyToClientMessageId?.let {
                        // A message with no replyToClientMessageId makes this click do nothing.
                        // Otherwise the handler is built at click time from the current scroll and
                        // focus state and is invoked with the target message id.
                        TargetScrollHandler(targetViewportPadding, listState, coordinator, scope, highlightedMessageId, focusManager,
                            keyboard, newerMessageCount, messages, scrollJob, currentMessages, initialViewportReady, focusRequester,
                            viewModel)(it)
                    }
                },
                onCopy = { CopyTextAction(clipboard, message)() },
                onReply = {
                    ReplyAction(viewModel, message, coordinator, scope, focusManager, keyboard, newerMessageCount, targetViewportPadding,
                        messages, listState, scrollJob, currentMessages, initialViewportReady, focusRequester)()
                },
                onEdit = {
                    SelectEditAndReplyAction(viewModel, message, coordinator, scope, focusManager, keyboard, newerMessageCount,
                        targetViewportPadding, messages, listState, scrollJob, currentMessages, initialViewportReady, focusRequester)()
                }.takeIf {
                    // Editing needs every one of these: an own message that is not deleted, edits
                    // available, a chat that can send, editable text that is not a photo, a server
                    // sequence or device authentication, and no local protection failure. While
                    // editStatus is PENDING the edit callback stays null, so a new edit cannot
                    // start until the previous one leaves that state.
                    !message.deletedForEveryone &&
                        editsAvailable.value &&
                        socialConversation?.canSend == true &&
                        message.isOwn &&
                        StructuredContent.isEditableText(message.body) &&
                        Photo.parse(message.body) == null &&
                        (message.serverSequence != null || message.deviceAuthenticated) &&
                        !message.localProtectionFailed &&
                        message.editStatus != MessageStatus.PENDING
                },
                onDelete = {
                    DeleteForEveryoneAction(recorded, ownHeaderAvatarId, viewModel, message)()
                }.takeIf {
                    // Deletion differs from editing in two ways: nearby authentication also
                    // counts, and the body need not be editable text. For example, an own text
                    // message with no server sequence, nearbyAuthenticated true and
                    // deviceAuthenticated false can be deleted, but it cannot be edited or reacted
                    // to.
                    deletesAvailable.value &&
                        message.isOwn &&
                        !message.deletedForEveryone &&
                        !message.localProtectionFailed &&
                        (message.serverSequence != null ||
                            message.nearbyAuthenticated ||
                            message.deviceAuthenticated) &&
                        socialConversation?.canSend == true
                },
                onReact = { reaction: ReactionKind ->
                    ToggleLikeAction(viewModel, message)(reaction)
                }.takeIf {
                    // Reactions are allowed on other people's messages too, but never on system
                    // events. They still need a server sequence or device authentication.
                    !message.deletedForEveryone &&
                        !message.localProtectionFailed &&
                        (message.serverSequence != null || message.deviceAuthenticated) &&
                        socialConversation?.canSend == true &&
                        !message.systemEvent
                },
                reactionPeople = reactionPeople,
                onRetry = { RetryMessageAction(viewModel, message)() }.takeIf {
                    // Unlike edit, delete and react, which need canSend == true, this check only
                    // rules out canSend == false. With a null socialConversation, retry is offered
                    // while the other three are null.
                    socialConversation?.canSend != false
                },
                onToggleSelection = toggleSelectionAction(message, selectedIds, selectedSnapshots)
                    .takeIf { !message.locallyPreparing },
                mediaProtected = custody.contains(message.clientId),
                encryptionReady = encryption.value[message.conversationId]?.ready == true,
                onMention = onMention.takeIf {
                    // Mentions and the own device id are passed only in group conversations. When
                    // socialConversation is null, isGroup == true is false, so both are null.
                    socialConversation?.isGroup == true
                },
                ownDeviceId = ownDeviceId.takeIf { socialConversation?.isGroup == true },
                voicePlayback = voicePlayback,
                onParticipantClick = {
                    ParticipantTapHandler(message, socialConversation, onParticipantChat, ownDeviceId, participantAvatarIds, participantNames, avatarPreview)()
                },
                onGloballyPositioned = TextLayoutRecorder(recorded),
                onFramePositioned = TextOriginRecorder(recorded),
                onAcceptGesture = GestureEvent.from(message)?.let { gesture ->
                    // Only the peer's reciprocal invitation, not yet accepted, in a chat that may send.
                    { viewModel.sendGesture(message.conversationId, GestureEvent(gesture.gestureId, gesture.kind, accept = true)) {} }.takeIf {
                        // When GestureEvent.from yields nothing, onAcceptGesture is null. An
                        // accepted gesture already recorded in gestureAcceptance also hides the
                        // action. Accepting sends a new event that keeps the original gestureId
                        // and kind with accept set to true, and its completion callback is empty.
                        !message.isOwn && !gesture.accept && gesture.kind.reciprocal && message.gestureAcceptance == null &&
                            socialConversation?.canSend == true
                    }
                },
                drawingModifier = Modifier
                    .onGloballyPositioned {
                        // The bubble's layout coordinates are recorded into the shared frame after
                        // every layout pass, so the frame tracks the bubble's current position.
                        RecordBoundsAction(recorded)(it)
                    }
                    .drawWithContent {
                        // drawWithContent draws the bubble only if drawContent is called, so
                        // whether and how the bubble appears on screen is decided by this action
                        // working on the shared frame.
                        DrawWithContentAction(recorded)(this)
                    }
            )
    }
}
