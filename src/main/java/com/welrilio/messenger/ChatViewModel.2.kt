package com.welrilio.messenger

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.media.PhotoDraftBatch
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNoteRecorder
import com.welrilio.messenger.media.VoiceRecorder
import com.welrilio.messenger.network.SyncProgress
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.ui.PhotoDrawingState
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChatViewModel(private val repository: ChatRepository) : ViewModel() {
    private val messages = repository.messages
    private val hasEarlierMessages = repository.hasEarlierMessages
    private val loadingHistory = repository.loadingHistory
    private val replySources = repository.replySources
    private val requestedPlace = MutableStateFlow<String?>(null)

    /** Unsent draft text from the repository. */
    val draft = repository.draft
    /** Current connection state. */
    val connectionState = repository.connectionState
    /** True while authentication is required. */
    val authenticationRequired = repository.authenticationRequired

    /** True once this device's access has been revoked. */
    val accessRevoked = repository.accessRevoked
    val participantNames = repository.participantNames
    /** Known conversation participants. */
    val participants = repository.participants

    private val conversations = repository.conversations
    private val currentConversationId = repository.currentConversationId
    private val currentDirectConversation = repository.currentDirectConversation
    val networkEnabled = repository.networkEnabled
    private val socialEnabled = repository.socialEnabled
    val socialSnapshot = repository.socialSnapshot
    val socialConversations = repository.socialConversations
    val socialChatList = repository.socialChatList
    val socialOperations = repository.socialOperations
    /**
     * Written here and exposed read-only through socialCommandSubmitting.
     */
    private val _socialCommandSubmitting = MutableStateFlow(false)
    val socialCommandSubmitting = _socialCommandSubmitting.asStateFlow()
    private val _socialCommandError = MutableStateFlow<String?>(null)
    val socialCommandError = _socialCommandError.asStateFlow()
    val groupMembers = repository.groupMembers
    val syncRevision = repository.syncRevision
    private val encryption = repository.encryption
    val draftSaveError = repository.draftSaveError
    val deletionOutbox = repository.deletionOutbox
    private val deletesAvailable = repository.deletesAvailable
    private val editsAvailable = repository.editsAvailable
    private val callsAvailable = repository.callsAvailable
    private val _editing = MutableStateFlow<Message?>(null)
    private val editing = _editing.asStateFlow()
    private val _editText = MutableStateFlow("")
    private val editText = _editText.asStateFlow()
    private val _encryptionBusy = MutableStateFlow(false)
    private val encryptionBusy = _encryptionBusy.asStateFlow()
    private val _replyTo = MutableStateFlow<Message?>(null)
    val replyTo = _replyTo.asStateFlow()

    init {
        viewModelScope.launch { repository.load() }
        viewModelScope.launch {
            // Without networking there is nothing to keep on top or refresh.
            if (!repository.networkEnabled) return@launch
            // collectLatest cancels the pending 900 ms delay if visibility changes first, so a
            // quick show-then-hide skips the refresh.
            repository.visibility.collectLatest { visible ->
                repository.keepMessagingAppOnTop(visible == "true")
                if (visible == "true") {
                    delay(900)
                    if (socialEnabled.value) repository.refreshSocialStateUnlessBound()
                    else repository.refreshVisiblePeerState()
                }
            }
        }
        if (repository.networkEnabled) {
            viewModelScope.launch {
                // Each acknowledgement carries a peer hex id whose media deliveries are then
                // marked.
                SyncProgress.acknowledged.collect { peerHex -> repository.acknowledgeMediaDeliveries(peerHex) }
            }
            viewModelScope.launch {
                // Starts empty rather than "false", so the first "true" after launch is not
                // counted as a reopen.
                var previousVisibility = ""
                repository.visibility.collectLatest { visible ->
                    val justReopened = visible == "true" && previousVisibility == "false"
                    previousVisibility = visible
                    // Only a change from "false" to "true" goes on to refresh; repeated "true"
                    // values and hides stop here.
                    if (!justReopened) return@collectLatest
                    delay(900)
                    // Checked again after the delay, which the next visibility value cancels
                    // through collectLatest.
                    if (visible == "true") {
                        if (socialEnabled.value) repository.refreshSocialStateUnlessBound()
                        else repository.refreshVisiblePeerState()
                    }
                }
            }
            viewModelScope.launch {
                // Every sync change triggers an immediate prefetch of pending media.
                SyncProgress.changes.collect { repository.prefetchPendingMediaNow() }
            }
            // Forwards network availability changes to the repository.
            viewModelScope.launch {
                // Null values are skipped, so the repository only sees known availability.
                SyncScheduler.networkAvailable.filterNotNull().collect(repository::networkChanged)
            }
            viewModelScope.launch {
                SyncScheduler.foregroundRequests.collect { repository.keepMessagingAppOnTop(true) }
            }
        }
    }

    /**
     * Lazy, so the recorder and its send loop start only when a voice note is first used, never
     * for chats that don't record.
     */
    private val voiceRecorderDelegate = lazy {
        VoiceRecorder(repository.applicationContext, viewModelScope).also { recorder ->
            viewModelScope.launch {
                // Runs for the life of viewModelScope, sending one recorded note at a time; the
                // next note is not read until the current one is accepted or handed back for
                // retry.
                while (true) {
                    val ready = recorder.outgoing.first()
                    try {
                        repository.sendVoiceNote(ready.file, ready.duration, ready.waveform, ready.amplitudeMin, ready.amplitudeMax)
                        recorder.acceptCurrent()
                    } catch (exception: CancellationException) {
                        recorder.discardPendingOutgoing()
                        throw exception
                    } catch (exception: Exception) {
                        recorder.retryPendingOutgoing(exception)
                    }
                }
            }
        }
    }
    /**
     * Reading this property creates the recorder and starts its send loop on first access.
     */
    private val voiceRecorder: VoiceRecorder get() = voiceRecorderDelegate.value

    /**
     * Same lifecycle as the voice recorder: created on first use, with one send loop per view
     * model.
     */
    private val videoRecorderDelegate = lazy {
        VideoNoteRecorder(repository.applicationContext, viewModelScope).also { recorder ->
            viewModelScope.launch {
                // Each clip is sent with its thumbnail and duration before the next one is taken.
                while (true) {
                    val ready = recorder.outgoing.first()
                    try {
                        repository.sendVideoNote(ready.file, ready.thumbnail, ready.duration)
                        recorder.acceptCurrent()
                    } catch (exception: CancellationException) {
                        recorder.discardPendingOutgoing()
                        throw exception
                    } catch (exception: Exception) {
                        recorder.retryPendingOutgoing(exception)
                    }
                }
            }
        }
    }
    private val videoRecorder: VideoNoteRecorder get() = videoRecorderDelegate.value

    private val _photoBatch = MutableStateFlow(PhotoDraftBatch())
    /** Photos prepared for sending. */
    val photoBatch = _photoBatch.asStateFlow()
    private val _photoBusy = MutableStateFlow(false)
    val photoBusy = _photoBusy.asStateFlow()
    private val _photoError = MutableStateFlow<String?>(null)
    val photoError = _photoError.asStateFlow()
    /** Drawing state for the photo editor. */
    val photoDrawing = PhotoDrawingState()
    private val _videoDraft = MutableStateFlow<VideoClip?>(null)
    val videoDraft = _videoDraft.asStateFlow()
    private val _videoBusy = MutableStateFlow(false)
    val videoBusy = _videoBusy.asStateFlow()
    private val _videoSending = MutableStateFlow(false)
    val videoSending = _videoSending.asStateFlow()
    private val _videoStatus = MutableStateFlow<String?>(null)
    val videoStatus = _videoStatus.asStateFlow()
    private val _videoError = MutableStateFlow<String?>(null)
    private val videoError = _videoError.asStateFlow()

    // Picked media URIs waiting to be processed.
    private val pendingMedia = ArrayDeque<Pair<Uri, Boolean>>()

    private val _gestureBusy = MutableStateFlow(false)
    val gestureBusy = _gestureBusy.asStateFlow()
    private val _gestureError = MutableStateFlow<String?>(null)
    val gestureError = _gestureError.asStateFlow()
}
