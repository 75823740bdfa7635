/*
 * Renders one row of the chat list inside a Column. It shows a date chip when the row opens a new
 * day, and then either centered system-event text or a selectable, swipeable message bubble. The
 * class takes all screen state at construction and hands most of it straight to
 * ChatMessageContent. Selection is shared through selectedIds and selectedSnapshots, and both
 * toggle paths write to those holders. A message still being prepared locally cannot be selected.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.media.VoicePlayback
import com.welrilio.messenger.network.DirectEncryptionStatus

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the state and callbacks a single row needs, so MessageArrival can be a ColumnScope
 * extension with no parameters. The MutableState fields are shared with the rest of the screen, so
 * a write made from this row is seen everywhere that holder is read.
 */
internal class ChatScreenMessageArrival(
    private val row: DatedMessage,
    private val today: LocalDate,
    private val appearance: ChatAppearance,
    private val message: Message,
    private val palette: ChatPalette,
    private val disintegration: MessageDisintegration,
    private val scope: CoroutineScope,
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
    private val currentMessages: State<List<Message>>,
    private val initialViewportReady: MutableState<Boolean>,
    private val coordinator: ChatInteractionCoordinator,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val ownHeaderAvatarId: String?,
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
    private val encryption: State<Map<String, DirectEncryptionStatus>>,
    private val avatarPreview: MutableState<AvatarPreviewRequest?>,
) {
    // Must run inside a composition that provides a ColumnScope, because it uses remember and
    // DisposableEffect.
    @Composable
    internal fun ColumnScope.MessageArrival() {
            // The chip appears only on the first row of a day, and chatDayLabel is given today's
            // date along with the row's day.
            if (row.startsDay) {
                ChatDateChip(
                    label = chatDayLabel(row.day, today),
                    appearance = appearance,
                    modifier = Modifier
                        .padding(top = 4.dp, bottom = 12.dp)
                        .testTag("chat-date-${row.day}"),
                )
            }
            // System events skip selection, swiping and disintegration, and show only their body
            // as small centered text in the incoming text color.
            if (message.systemEvent) {
                Text(
                    text = message.body,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = palette.incomingText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The frame is attached once per pair of client id and disintegration instance and
                // reused across recompositions. A new id or a new disintegration instance attaches
                // a new frame.
                val frame = remember(message.clientId, disintegration) {
                    disintegration.attach(message.clientId)
                }
                // Uses the same keys as the remember above, so the effect restarts exactly when a
                // new frame is attached. The old effect is disposed before the new one starts.
                DisposableEffect(message.clientId, disintegration) {
                    // AttachMessageEffect is built with the frame and then invoked with the
                    // DisposableEffectScope. The object it returns is what gets disposed.
                    val effect = AttachMessageEffect(frame, disintegration, message, scope)(this)
                    // Without this cleanup, each rekey or removal of the row would leave the
                    // previous effect running.
                    onDispose {
                        effect.dispose()
                    }
                }
                // Selection is capped at 100 messages; already selected ones stay toggleable.
                SelectableMessage(
                    active = selectedIds.value.isNotEmpty(),
                    selected = message.clientId in selectedIds.value,
                    enabled = !message.locallyPreparing && (selectedIds.value.size < 100 ||
                        message.clientId in selectedIds.value),
                    onToggle = remember(selectedIds, selectedSnapshots, message) {
                        // Remembered so onToggle stays the same lambda until the message or one of
                        // the selection holders changes, instead of a new lambda on every
                        // recomposition.
                        toggleSelectionAction(message, selectedIds, selectedSnapshots)
                    },
                ) {
                    // Swiping replies through the coordinator. onSelect builds a fresh toggle each
                    // time, but it writes to the same selection holders as onToggle. Whenever any
                    // message is selected, selecting is true for every row.
                    SwipeableMessage(
                        message = message,
                        selecting = selectedIds.value.isNotEmpty(),
                        onReply = { coordinator.reply(message) },
                        onSelect = toggleSelectionAction(message, selectedIds, selectedSnapshots),
                    ) { swipeModifier ->
                        Column(modifier = swipeModifier) {
                            // Builds ChatMessageContent and invokes it at once with (), drawing
                            // the bubble inside the swipe column. recorded receives the frame
                            // attached above. The same selection, forwarding and highlight holders
                            // are passed down, so changes made inside the content reach the
                            // screen.
                            ChatMessageContent(
                                message = message,
                                custody = custody,
                                socialConversation = socialConversation,
                                participantAvatarIds = participantAvatarIds,
                                bookmarks = bookmarks,
                                forwarding = forwarding,
                                viewModel = viewModel,
                                targetViewportPadding = targetViewportPadding,
                                messages = messages,
                                listState = listState,
                                scope = scope,
                                currentMessages = currentMessages,
                                initialViewportReady = initialViewportReady,
                                coordinator = coordinator,
                                keyboard = keyboard,
                                focusManager = focusManager,
                                recorded = frame,
                                ownDeviceId = ownDeviceId,
                                ownHeaderAvatarId = ownHeaderAvatarId,
                                directConversation = directConversation,
                                appearance = appearance,
                                clipboard = clipboard,
                                onParticipantChat = onParticipantChat,
                                onMention = onMention,
                                participantNames = participantNames,
                                voicePlayback = voicePlayback,
                                reactionPeople = reactionPeople,
                                messagesById = messagesById,
                                highlightedMessageId = highlightedMessageId,
                                editsAvailable = editsAvailable,
                                newerMessageCount = newerMessageCount,
                                scrollJob = scrollJob,
                                focusRequester = focusRequester,
                                deletesAvailable = deletesAvailable,
                                encryption = encryption,
                                avatarPreview = avatarPreview,
                                selectedIds = selectedIds,
                                selectedSnapshots = selectedSnapshots,
                            )()
                        }
                    }
                }
            }
    }
}
