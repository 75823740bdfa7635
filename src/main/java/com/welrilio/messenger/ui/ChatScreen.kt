/*
 * Shows one conversation: a list built from loaded messages plus this chat's call records, a
 * header, a selection bar, the composer and a set of dialogs. ChatScreen gathers the view model's
 * flows into state, keeps scroll, selection and dialog state in remembered holders, and passes
 * those holders to effect helpers that watch the list, insets and lifecycle. Scrolling decisions
 * go through one ChatInteractionCoordinator, and execute carries out its intents with a single
 * cancellable scroll job. The helpers below it draw the header, the reply or edit bar and the
 * selection toggle.
 */
package com.welrilio.messenger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.CallHistory
import com.welrilio.messenger.calls.callTimeline
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.TextStyleDraftTarget
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.media.photoPreview
import com.welrilio.messenger.nearby.NearbyChatUi
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter

/** Selection changes one message at a time; at most 100 are held. */
internal fun toggleSelection(
    selectedIds: MutableState<Set<String>>,
    selectedSnapshots: MutableState<Map<String, Message>>,
    message: Message,
) {
    // Toggling removes a held message, or appends the new one and keeps the first 100. With 100
    // already held, a new message lands at position 101 and is cut, so the selection stays
    // unchanged.
    val snapshots = selectedSnapshots.value
    // The resulting list goes to syncSelection together with both holders, so the id set and the
    // snapshot map are updated together.
    syncSelection(
        if (message.clientId in snapshots) snapshots.values.filter { it.clientId != message.clientId }
        else (snapshots.values + message).take(100),
        selectedSnapshots,
        selectedIds,
    )
}

/**
 * Packs the message and both holders into a ToggleSelectionAction, so a row can be handed a ready
 * no-argument callback.
 */
internal fun toggleSelectionAction(
    message: Message,
    selectedIds: MutableState<Set<String>>,
    selectedSnapshots: MutableState<Map<String, Message>>,
): () -> Unit = ToggleSelectionAction(message, selectedIds, selectedSnapshots)

/** Senders are shown beside messages only in groups. */
internal fun showMessageAvatar(directConversation: Boolean, isGroup: Boolean?): Boolean =
    !directConversation && isGroup == true

/** Gives [content] the swipe that replies; while messages are being selected nothing swipes. */
@Composable
internal fun SwipeableMessage(
    message: Message,
    selecting: Boolean,
    onReply: () -> Unit,
    onSelect: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // The swipe is off while selecting and for a message deleted for everyone. In both cases
    // swipeToReply gets false and onReply is never reached.
    content(Modifier.swipeToReply(!selecting && !message.deletedForEveryone, onReply))
}

/** The day label above the first message of each day. */
@Composable
internal fun ChatDateChip(label: String, appearance: ChatAppearance, modifier: Modifier = Modifier) {
    val palette = appearance.palette
    // Uses the palette's chrome colour for the chip and the incoming-meta colour for its text, so
    // the chip follows the chosen chat appearance.
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = palette.chrome, contentColor = palette.incomingMeta) {
        Text(label, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * One conversation: the message list that follows its newest message until the reader scrolls
 * up, the composer with reply and edit, selection, forwarding, bookmarks and in-chat search.
 */
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    ownDeviceId: String,
    chat: SocialConversation?,
    chats: List<SocialConversation>,
    onBack: () -> Unit,
    onDetails: () -> Unit,
    onOpenChat: (String) -> Unit,
    nearby: NearbyChatUi? = null,
    onCall: ((String, String, Boolean) -> Unit)? = null,
    onTouch: ((String, String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val appearance = AppAppearance.current
    val palette = appearance.palette
    // The timeline is rebuilt only when the loaded messages or the call records change. Entries
    // that carry deleteOf or editOf are left out. The rest are sorted with the created-at
    // comparator, then by client id, and merged with the calls whose chat is the current
    // conversation.
    val loaded by viewModel.messages.collectAsStateWithLifecycle()
    val calls by CallHistory.get(context).records.collectAsStateWithLifecycle()
    val messages = remember(loaded, calls) {
        callTimeline(loaded.filter { it.deleteOf == null && it.editOf == null }.sortedWith(ChatScreenThenByClientId(ChatScreenByCreatedAt())),
            calls.filter { it.chat == viewModel.currentConversationId.value })
    }
    // Coroutines started earlier read currentMessages.value, so they see the newest list. The
    // ShowLatest scroll, for example, targets currentMessages.value.size when it runs, not the
    // size at the moment it was launched.
    val currentMessages = rememberUpdatedState(messages)
    val conversationId = viewModel.currentConversationId.collectAsStateWithLifecycle()
    // Gives repeatOnResume the conversation id as a State<String?> that follows the collected id.
    val conversationIdOrNull = remember(conversationId) { derivedStateOf<String?> { conversationId.value } }
    val hasEarlier by viewModel.hasEarlierMessages.collectAsStateWithLifecycle()
    val historyLoading = viewModel.loadingHistory.collectAsStateWithLifecycle()
    val draft by viewModel.draft.collectAsStateWithLifecycle()
    val editing by viewModel.editing.collectAsStateWithLifecycle()
    val editText by viewModel.editText.collectAsStateWithLifecycle()
    val replyTo by viewModel.replyTo.collectAsStateWithLifecycle()
    val replySources by viewModel.replySources.collectAsStateWithLifecycle()
    val encryption = viewModel.encryption.collectAsStateWithLifecycle()
    val encryptionBusy by viewModel.encryptionBusy.collectAsStateWithLifecycle()
    val participantNames = viewModel.participantNames.collectAsStateWithLifecycle()
    val groupMembers by viewModel.groupMembers.collectAsStateWithLifecycle()
    val editsAvailable = viewModel.editsAvailable.collectAsStateWithLifecycle()
    val deletesAvailable = viewModel.deletesAvailable.collectAsStateWithLifecycle()
    val snapshot by viewModel.socialSnapshot.collectAsStateWithLifecycle()
    val draftSaveError by viewModel.draftSaveError.collectAsStateWithLifecycle()
    val gestureError by viewModel.gestureError.collectAsStateWithLifecycle()
    val requestedPlace = viewModel.requestedPlace.collectAsStateWithLifecycle()
    // Senders and mentions name a device; its direct chat is opened, or asked for when none is listed.
    val openPeerChat: (String) -> Unit = { id ->
        chats.firstOrNull { it.peer?.deviceId == id }?.let { onOpenChat(it.conversationId) } ?: viewModel.openDirectConversation(id)
    }

    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The target padding is saveable through its Saver, so its before and after values survive
    // recreation. They become the list's top and bottom content padding.
    val padding = rememberSaveable(saver = ChatTargetPadding.Saver) { ChatTargetPadding() }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current
    val density = LocalDensity.current
    // These holders are plain MutableState objects rather than delegated vars, because the helper
    // functions receive them and write to them directly.
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedSnapshots = remember { mutableStateOf<Map<String, Message>>(emptyMap()) }
    val forwarding = remember { mutableStateOf<Message?>(null) }
    val avatarPreview = remember { mutableStateOf<AvatarPreviewRequest?>(null) }
    // ShowNewer raises this count and ShowLatest resets it to 0. While it is above 0, the down
    // button is shown with a badge.
    val newerMessageCount = remember { mutableStateOf(0) }
    // Every programmatic scroll cancels the job held here before launching its own, so at most one
    // scripted scroll runs at a time.
    val scrollJob = remember { mutableStateOf<Job?>(null) }
    // Stays false until the first scroll to the newest message has finished. Before that, the
    // first visible index is 0, and without this flag the list would ask for earlier history at
    // once.
    val initialViewportReady = remember { mutableStateOf(false) }
    // previousMessages is the old list handed to the coordinator's dataset comparison.
    // lastDrawnMessages is what the removal check compares against.
    val previousMessages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val lastDrawnMessages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val historyAnchor = remember { mutableStateOf<ChatHistoryAnchor?>(null) }
    val userDragging = remember { mutableStateOf(false) }
    val userScrollPending = remember { mutableStateOf(false) }
    val showScrollDown = remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var noiseMenu by remember { mutableStateOf(false) }
    var placing by remember { mutableStateOf(false) }
    // null: no music dialog; true: the LISTEN gesture's listen-together dialog.
    var music by remember { mutableStateOf<Boolean?>(null) }
    var textStyle by remember { mutableStateOf<TextStyleDraftTarget?>(null) }
    val selectedPlace = remember { mutableStateOf<PlaceMessage?>(null) }
    // Each gesture gets a fresh random UUID, so sending the same kind twice makes two separate
    // events. onQueued is passed through to the view model.
    val sendGesture = { kind: GestureKind, onQueued: () -> Unit ->
        viewModel.sendGesture(conversationId.value, GestureEvent(UUID.randomUUID().toString(), kind), onQueued)
    }
    val graphics = LocalGraphicsContext.current
    // The disintegration holder is rebuilt when the graphics context changes. The DisposableEffect
    // keyed on it runs its disposer when the holder is replaced or the screen leaves composition.
    val disintegration = remember(graphics) { MessageDisintegration(graphics) }
    DisposableEffect(disintegration) { MessageDisintegrationDisposer(disintegration) }
    // Keyed on the conversation id, so each conversation starts with a fresh MessageArrivals.
    val arrivals = remember(conversationId.value) { MessageArrivals() }
    val bookmarks = rememberMessageBookmarks(context, ownDeviceId, conversationId.value, messages)
    val voicePlayback = rememberVoicePlayback(conversationId.value)
    val coordinator = remember { ChatInteractionCoordinator() }
    // The coordinator is remembered once, but onReply is reassigned on every composition, so the
    // reply always uses the current view model, scope and keyboard. A reply clears any highlight,
    // then builds a ReplyAction and runs it.
    coordinator.onReply = { message ->
        highlightedMessageId.value = null
        ReplyAction(viewModel, message, coordinator, scope, focusManager, keyboard, newerMessageCount, padding,
            currentMessages.value, listState, scrollJob, currentMessages, initialViewportReady, focusRequester)()
    }
    val custody = nearby?.Custody(conversationId.value, chat?.title.orEmpty()) ?: emptySet()
    // True whenever the chat is not marked as a group, including when chat is null, so no sender
    // avatars appear until a group chat is known.
    val directConversation = chat?.isGroup != true
    // Group members, the peer and the own profile are mapped from device id to avatar id, and
    // people without an avatar are dropped. In toMap the later pair wins, so the peer and own
    // entries override a member entry for the same device.
    val participantAvatarIds = remember(groupMembers, chat, snapshot?.own) {
        (groupMembers[chat?.conversationId].orEmpty() + listOfNotNull(chat?.peer, snapshot?.own))
            .mapNotNull { p -> p.avatarId?.let { p.deviceId to it } }.toMap()
    }
    // Anyone known by name or by avatar gets an entry. A device with a name but no avatar, for
    // example, maps to ReactionPerson(name, null).
    val reactionPeople = remember(participantAvatarIds, participantNames.value) {
        (participantNames.value.keys + participantAvatarIds.keys).associateWith {
            ReactionPerson(participantNames.value[it], participantAvatarIds[it])
        }
    }
    // The timeline's messages come second in the sum, so for the same client id the loaded message
    // replaces the reply-source copy.
    val messagesById = remember(messages, replySources) { replySources + messages.associateBy { it.clientId } }
    // Messages deleted for everyone are not dated or drawn. Days are split in the system zone,
    // which is also the zone LocalDate.now() uses for today's date.
    val rows = remember(messages) { datedMessages(messages.filter { !it.deletedForEveryone }, ZoneId.systemDefault()) }
    val today = LocalDate.now()

    DisposableEffect(viewModel) { ConversationVisibilityEffect(viewModel) }
    // On each new list, the coordinator first compares it with previousMessages, then arrivals are
    // stamped with the elapsed-realtime clock and whether history is idle. Last comes the removal
    // check.
    LaunchedEffect(messages) {
        handleDatasetChange(coordinator, messages, previousMessages, historyAnchor, listState, initialViewportReady, padding,
            scope, scrollJob, currentMessages, focusManager, keyboard, newerMessageCount, focusRequester)
        arrivals.update(messages, android.os.SystemClock.elapsedRealtime(), !historyLoading.value)
        // Removed ids are those drawn last time that are no longer drawn. If {a, b, c} were drawn
        // and b is now deleted for everyone, the result is {b}, which goes to pruneAfterRemoval
        // with the disintegration holder.
        val removed = lastDrawnMessages.value.map { it.clientId }.toSet() - messages.filter { !it.deletedForEveryone }.map { it.clientId }.toSet()
        pruneAfterRemoval(disintegration, removed, messages, lastDrawnMessages)
    }
    // These effects are keyed only on listState, so each starts once and lives as long as the list
    // state does.
    LaunchedEffect(listState) {
        ChatScreenInteractionEffect(listState, coordinator, padding, userDragging, userScrollPending, scope, focusManager, keyboard,
            newerMessageCount, messages, scrollJob, currentMessages, initialViewportReady, focusRequester, historyAnchor)()
    }
    LaunchedEffect(listState) {
        observeViewportState(listState, padding, userDragging, coordinator, historyLoading, currentMessages, userScrollPending,
            historyAnchor, newerMessageCount)
    }
    // The insets are read during composition and passed in, because the effect body cannot read
    // composition locals.
    val systemInsets = WindowInsets.systemBars
    val imeInsets = WindowInsets.ime
    LaunchedEffect(listState) {
        observeHistoryInsets(systemInsets, density, imeInsets, listState, coordinator, scrollJob)
    }
    LaunchedEffect(listState) { observeScrollDown(listState, showScrollDown) }
    // Restarts whenever the highlighted id changes, so a new highlight gets its full delay before
    // it is cleared.
    LaunchedEffect(highlightedMessageId.value) { clearHighlightAfterDelay(highlightedMessageId) }
    // Runs again when either the requested place or the message list changes.
    LaunchedEffect(requestedPlace.value, messages) { openRequestedPlace(viewModel, requestedPlace, currentMessages, selectedPlace) }
    LaunchedEffect(listState, hasEarlier) {
        // Loading starts when the leading history item is first on screen, the first placement is
        // done, earlier messages exist and nothing is loading. snapshotFlow emits only when the
        // value changes, so staying at the top asks once. The effect restarts when hasEarlier
        // changes, which checks again.
        snapshotFlow { listState.firstVisibleItemIndex == 0 && initialViewportReady.value }
            .filter { it && hasEarlier && !historyLoading.value }
            .collect { viewModel.loadEarlierMessages() }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val window = LocalWindowInfo.current
    // Restarted when the lifecycle or the conversation changes, so resume handling always acts on
    // the open conversation.
    LaunchedEffect(lifecycle, conversationId.value) {
        repeatOnResume(lifecycle, window, listState, initialViewportReady, currentMessages, viewModel, conversationIdOrNull)
    }
    // One handler for jumping to a message by id, shared by the bookmark rail and in-chat search.
    val openTarget = TargetScrollHandler(padding, listState, coordinator, scope, highlightedMessageId, focusManager, keyboard,
        newerMessageCount, messages, scrollJob, currentMessages, initialViewportReady, focusRequester, viewModel)

    // Recording is allowed only when the chat can send.
    val recording = rememberComposerRecording(viewModel, conversationId.value, chat?.canSend == true)
    // The conversation id is read when the picker returns, not when it is launched.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        viewModel.chooseMedia(uris, conversationId.value)
    }
    // Any selected id puts the screen into selection mode, which turns off the swipe to reply.
    val selecting = selectedIds.value.isNotEmpty()
    Box(Modifier.fillMaxSize().testTag("chat-screen")) {
        ChatWallpaper(Modifier.fillMaxSize())
        // Navigation-bar and keyboard padding sit on the whole column, so the composer rises with
        // the keyboard. The header adds its own status-bar padding.
        Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            ChatHeader(chat, encryption.value[chat?.conversationId], encryptionBusy, onBack, onDetails, { searching = true }, viewModel, onCall, onTouch)
            MessageBookmarkRail(bookmarks, onOpen = openTarget, Modifier.fillMaxWidth())
            MessageSelectionActions(
                selected = selectedSnapshots.value.values.toList(),
                viewModel = viewModel,
                chats = chats,
                bookmarks = bookmarks,
                canRecall = deletesAvailable.value && selectedSnapshots.value.values.all { it.isOwn } && chat?.canSend == true,
                onClear = { syncSelection(emptyList(), selectedSnapshots, selectedIds) },
                onCompleted = { done -> syncSelection(selectedSnapshots.value.values.filter { it.clientId !in done }, selectedSnapshots, selectedIds) },
                onReply = { coordinator.reply(it) },
                onEdit = { m: Message ->
                    SelectEditAndReplyAction(viewModel, m, coordinator, scope, focusManager, keyboard, newerMessageCount, padding,
                        messages, listState, scrollJob, currentMessages, initialViewportReady, focusRequester)()
                }.takeIf { editsAvailable.value && chat?.canSend == true },
            )
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // anchorChatBottomOnResize reads followsBottom through a lambda, so it sees the
                // coordinator's current choice at the moment a resize happens.
                LazyColumn(
                    Modifier.fillMaxSize().nestedScroll(remember(listState) { DownButtonScrollConnection(listState, showScrollDown) })
                        .anchorChatBottomOnResize(listState) { coordinator.followsBottom }
                        .testTag("message-list"),
                    state = listState,
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(top = padding.before.toDp(density), bottom = padding.after.toDp(density)),
                ) {
                    // This leading item shifts every message one index down. That is why the
                    // scroll to the newest message targets index messages.size and why anchors
                    // subtract 1.
                    item(key = "history") {
                        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            if (historyLoading.value) SignalTapeProgress(Modifier.fillMaxWidth().padding(horizontal = 48.dp))
                        }
                    }
                    // Rows are keyed by client id, so they keep their state when the list shifts,
                    // and system-event rows get their own content type.
                    items(
                        count = rows.size,
                        key = chatScreenItemKeys(rows) { it.message.clientId },
                        contentType = chatScreenItemContentTypes(rows) { it.message.systemEvent },
                        itemContent = chatScreenItemContent(rows, arrivals, highlightedMessageId) { row, message ->
                            Column(Modifier.fillMaxWidth()) {
                                with(
                                    ChatScreenMessageArrival(
                                        row, today, appearance, message, palette, disintegration, scope, selectedIds, selectedSnapshots,
                                        custody, openPeerChat, ownDeviceId,
                                        directConversation, chat, participantAvatarIds, bookmarks, forwarding, viewModel, padding, messages,
                                        listState, currentMessages, initialViewportReady, coordinator, keyboard, focusManager,
                                        snapshot?.own?.avatarId, clipboard, openPeerChat, participantNames, voicePlayback, reactionPeople,
                                        messagesById, highlightedMessageId, editsAvailable, newerMessageCount, scrollJob, focusRequester,
                                        deletesAvailable, encryption, avatarPreview,
                                    )
                                ) { MessageArrival() }
                            }
                        },
                    )
                }
                // The button shows when the list is away from the bottom or unseen newer messages
                // are counted. Tapping it runs ShowLatest without focus, which clears the count
                // and scrolls down.
                if (showScrollDown.value || newerMessageCount.value > 0) {
                    SmallFloatingActionButton(
                        onClick = {
                            execute(scope, focusManager, keyboard, newerMessageCount, padding, messages, listState, scrollJob, coordinator,
                                currentMessages, initialViewportReady, focusRequester, ChatInteractionIntent.ShowLatest(focus = false))
                        },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).testTag("scroll-down"),
                    ) {
                        Box {
                            Icon(ShumIcons.Next, null, Modifier.padding(4.dp).size(22.dp))
                            if (newerMessageCount.value > 0) Badge(Modifier.align(Alignment.TopEnd)) { Text(newerMessageCount.value.toString()) }
                        }
                    }
                }
            }
            // While editing, cancel ends the edit; otherwise it drops the reply.
            ComposerTarget(editing, replyTo, participantNames.value, palette,
                onCancel = { if (editing != null) viewModel.cancelEdit() else viewModel.cancelReply() })
            // The composer shows the edit text while editing and the draft otherwise, and typing
            // goes back to the same source.
            val text = if (editing != null) editText else draft
            draftSaveError?.let { Text(it, Modifier.padding(horizontal = 16.dp), MaterialTheme.colorScheme.error, maxLines = 1) }
            recording.Preview()
            // Attach and record are removed while editing, because takeIf returns null. Send needs
            // a chat that can send and text that is not blank.
            ExpressionEditor(
                draft = text,
                onDraftChange = { if (editing != null) viewModel.updateEdit(it) else viewModel.updateDraft(it) },
                onSend = { viewModel.send() },
                canSend = chat?.canSend == true && text.isNotBlank(),
                enabled = chat?.canSend == true,
                disabledHint = chat?.readOnlyReason.orEmpty(),
                appearance = appearance,
                focusRequester = focusRequester,
                onFocused = {},
                modifier = Modifier.fillMaxWidth(),
                trailing = {
                    ComposerSendButton(chat?.canSend == true && text.isNotBlank(), appearance.tokens.dark, { viewModel.send() }, { textStyle = viewModel.captureTextStyleDraft() })
                },
                mentionMembers = groupMembers[chat?.conversationId].orEmpty().filter { it.deviceId != ownDeviceId },
                onAttach = { noiseMenu = true }.takeIf { editing == null },
                onSticker = viewModel::sendSticker,
                recordButton = recording.Button.takeIf { editing == null },
                recordingContent = recording.Indicator.takeIf { recording.active },
            )
        }
        // origin is updated on every layout with this box's top-left in root coordinates, and each
        // overlay receives it along with its frame.
        var origin by remember { mutableStateOf(Offset.Zero) }
        Box(Modifier.fillMaxSize().onGloballyPositioned { origin = it.boundsInRoot().topLeft }) {
            // toMap iterates over a copy, so finish(id) called from an overlay cannot change the
            // map during the loop. A frame with both a recall avatar and a text layout gets the
            // words overlay; any other frame gets the disintegration overlay.
            disintegration.outgoing.toMap().forEach { (id, frame) ->
                if (frame.recallAvatar != null && frame.textLayout != null) WordsRecallOverlay(id, frame, origin) { disintegration.finish(id) }
                else MessageDisintegrationOverlay(id, frame, origin) { disintegration.finish(id) }
            }
        }
    }
    // The dialog closes only when forwardMessageTo returns true; on false it stays open for
    // another choice.
    forwarding.value?.let { message ->
        ForwardMessageDialog(
            chats = chats,
            onDismiss = { forwarding.value = null },
            onForward = { target -> forwardMessageTo(viewModel, message, target).also { if (it) forwarding.value = null } },
        )
    }
    // Picking a search result closes the search first, then jumps to the message through
    // openTarget.
    if (searching && chat != null) {
        ConversationSearchDialog(viewModel, chat.conversationId, close = { searching = false }) { id ->
            searching = false
            openTarget(id)
        }
    }
    avatarPreview.value?.let { AvatarPreviewDialog(it.avatarId, it.displayName, { avatarPreview.value = null }, it.isGroup) }
    PhotoDraftDialog(viewModel)
    // Gestures are offered only when chat.kind is "direct". LISTEN opens the music dialog in
    // listen mode instead of sending; any other gesture closes the menu once the view model queues
    // it.
    if (noiseMenu) NoiseMenuSheet(
        onClose = { noiseMenu = false },
        onPhoto = { noiseMenu = false; photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
        onVoice = { noiseMenu = false },
        onPlace = { noiseMenu = false; placing = true },
        onMusic = { noiseMenu = false; music = false },
        onGesture = { kind: GestureKind ->
            if (kind == GestureKind.LISTEN) { noiseMenu = false; music = true } else sendGesture(kind) { noiseMenu = false }
        }.takeIf { chat?.kind == "direct" },
    )
    // The place dialog receives the draft's plain text from MentionText.fromBody.
    if (placing) PlaceDraftDialog(viewModel, conversationId.value, MentionText.fromBody(draft).text) { placing = false }
    // listen is true only when the dialog came from the LISTEN gesture, and its callback sends
    // that gesture with a no-op onQueued.
    music?.let { listen -> MusicSendDialog(viewModel, conversationId.value, listen, { sendGesture(GestureKind.LISTEN) {} }) { music = null } }
    textStyle?.let { TextStyleEditor(viewModel, it) { textStyle = null } }
    selectedPlace.value?.let { PlaceBubble(it, it.sender == ownDeviceId, openMapInitially = true, showBubble = false) { selectedPlace.value = null } }
    VideoDraftDialog(viewModel)
    gestureError?.let { message ->
        val clear = { scope.launch { clearGestureErrorOnce(viewModel) }; Unit }
        ShumAlertDialog(
            onDismissRequest = clear,
            confirmButton = { ShumSettingsButton(onClick = clear) { Text(uiText(R.string.copy_e2ce86b38fd5, "Понятно")) } },
            text = { Text(message) },
        )
    }
}

/**
 * Converts a pixel Int to Dp with the given density.
 */
private fun Int.toDp(density: androidx.compose.ui.unit.Density) = with(density) { this@toDp.toDp() }


/** The bar above the composer naming the message being answered or edited. */
@Composable
private fun ComposerTarget(editing: Message?, replyTo: Message?, names: Map<String, String>, palette: ChatPalette, onCancel: () -> Unit) {
    // Nothing is drawn when neither an edit nor a reply is set, and an edit takes precedence over
    // a reply.
    val target = editing ?: replyTo ?: return
    Row(
        Modifier.fillMaxWidth().background(palette.replySurface).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp)
            .testTag("composer-target"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (editing != null) editIcon() else replyIcon()
                // A reply names the sender in the accent colour, and replyText is the fallback
                // when the sender's id has no name.
                if (editing != null) editText() else names[target.senderDeviceId]?.let { Text(it, color = palette.accent) } ?: replyText()
            }
            // The target's body goes through photoPreview and is cut to one line with an ellipsis.
            Text(photoPreview(target.body), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onCancel, modifier = Modifier.testTag("cancel-composer-target")) {
            Icon(ShumIcons.Close, uiText(R.string.copy_8fbe9b75cbdf, "Отмена"))
        }
    }
}

/** Back, the chat's avatar and title (opening its details), protection state and search. */
@Composable
private fun ChatHeader(
    chat: SocialConversation?,
    protection: com.welrilio.messenger.network.DirectEncryptionStatus?,
    encryptionBusy: Boolean,
    onBack: () -> Unit,
    onDetails: () -> Unit,
    onSearch: () -> Unit,
    viewModel: ChatViewModel,
    onCall: ((String, String, Boolean) -> Unit)?,
    onTouch: ((String, String) -> Unit)?,
) {
    // With no chat the id is empty. The encryption callbacks and call actions use this id.
    val chatId = chat?.conversationId.orEmpty()
    val callsAvailable by viewModel.callsAvailable.collectAsStateWithLifecycle()
    var picking by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(chatHeaderPaper).statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp)
            .testTag("chat-header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("chat-back")) {
            Text(text = "←", color = chatHeaderAction, fontSize = androidx.compose.ui.unit.TextUnit(26f, androidx.compose.ui.unit.TextUnitType.Sp))
        }
        // Opening details is possible only once a chat is known.
        Row(
            Modifier.weight(1f).clickable(enabled = chat != null, onClick = onDetails).testTag("open-chat-details"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A group shows its group avatar, the self chat the stash avatar, and any other chat
            // its peer. Nothing is drawn when there is no chat or no peer.
            when {
                chat == null -> Unit
                chat.isGroup -> GroupAvatar(chat.avatarId, chat.title, Modifier.size(40.dp))
                chat.isSelf -> StashAvatar(Modifier.size(40.dp))
                else -> chat.peer?.let { PersonAvatar(it, Modifier.size(40.dp)) }
            }
            Text(chat?.title.orEmpty(), color = chatHeaderInk, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge appears only when a status exists for this chat, and each of its actions calls
        // configureEncryption with a different named argument.
        protection?.let {
            EncryptionBadge(
                state = it,
                busy = encryptionBusy,
                onVerify = { code -> viewModel.configureEncryption(chatId, displayedCode = code) },
                onRestart = { token -> viewModel.configureEncryption(chatId, restartToken = token) },
                onRetry = { viewModel.configureEncryption(chatId, retry = true) },
            )
        }
        // The call button needs calls to be available, a direct chat and an onCall handler.
        // Whether it is active comes from chat.canSend.
        if (callsAvailable && chat?.kind == "direct" && onCall != null) MegaphoneButton(chat.canSend) { picking = true }
        IconButton(onClick = onSearch, enabled = chat != null, modifier = Modifier.testTag("chat-search")) {
            Icon(ShumIcons.Search, null, tint = chatHeaderInk)
        }
    }
    // The picker's two call choices call onCall with false and true. The touch choice is passed
    // only when onTouch is given.
    if (picking && chat != null && onCall != null) CallPicker(chat.title, chat.peer?.avatarId, { picking = false },
        { onCall(chatId, chat.title, false) }, { onCall(chatId, chat.title, true) }, onTouch?.let { { it(chatId, chat.title) } })
}
