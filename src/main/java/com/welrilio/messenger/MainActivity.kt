/*
 * Runs the app's single activity. onCreate finishes any interrupted logout or rejoin, reads the
 * launching intent and sets a Compose tree whose root picks between a logout retry, the welcome
 * and sign-in flow, and the chat root. Navigation requests from intents live in observable state,
 * so composables react when onNewIntent brings a new one, and notificationNavigationHandled clears
 * them once used. Enrollment steps are serialized on PendingEnrollment's lock through
 * enrollmentTransaction. The network clients are rebuilt on each access, so they read the current
 * device id and credential.
 */
package com.welrilio.messenger

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.calls.CallOverlay
import com.welrilio.messenger.calls.CallPermissions
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.IncomingShareException
import com.welrilio.messenger.media.MusicPictureInPicture
import com.welrilio.messenger.media.incomingMediaShare
import com.welrilio.messenger.media.incomingTextShare
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DeviceMigrationClient
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PendingEnrollment
import com.welrilio.messenger.network.RedeemedInvite
import com.welrilio.messenger.network.ShumRecoveryController
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.nearby.NearbyChatUi
import com.welrilio.messenger.touch.TouchSessions
import com.welrilio.messenger.ui.AccessRevokedScreen
import com.welrilio.messenger.ui.CallHistoryScreen
import com.welrilio.messenger.ui.ChatScreen
import com.welrilio.messenger.ui.DeviceMigrationScreen
import com.welrilio.messenger.ui.ForwardMessageDialog
import com.welrilio.messenger.ui.GestureNotificationHost
import com.welrilio.messenger.ui.InviteScreen
import com.welrilio.messenger.ui.LogoutRetryScreen
import com.welrilio.messenger.ui.ParticipantsScreen
import com.welrilio.messenger.ui.ShumRecoveryScreen
import com.welrilio.messenger.ui.SocialScreens
import com.welrilio.messenger.ui.TouchOverlay
import com.welrilio.messenger.ui.UzelLaunchReveal
import com.welrilio.messenger.ui.theme.PrivateMessengerTheme
import com.welrilio.messenger.ui.GestureScene
import com.welrilio.messenger.updates.UpdateDialog
import com.welrilio.messenger.updates.UpdateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Length, in milliseconds, of both the fade in and the fade out between the legacy chat and
 * participants screens.
 */
const val SCREEN_TRANSITION_MILLIS = 250

/**
 * The legacy root's back handler is enabled only while participants are shown, so back there
 * returns to the chat; otherwise back keeps its default behavior.
 */
fun participantsBackEnabled(showParticipants: Boolean): Boolean {
    return showParticipants
}

// Hosts every screen: the welcome and sign-in screens until the device holds an account, then the
// chat root with the call, touch, gesture, update and music overlays on top.
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so they survive rotation and are shared by every composable
     * of this activity until viewModelStore is cleared.
     */
    internal val chatViewModel: ChatViewModel by viewModels()
    internal val updateViewModel: UpdateViewModel by viewModels()
    /**
     * Built lazily on first use, which is after the base context is attached.
     */
    internal val activationStore by lazy { ActivationStore(this) }
    internal val credentialStore by lazy { DeviceCredentialStore(this) }
    internal val deviceIdentity by lazy { DeviceIdentity(this) }
    internal val networkConfig by lazy { NetworkConfig.fromBuild() }
    // Built on each use, so a device id replaced by a rejoin or logout is never sent stale.
    internal val inviteClient: InviteClient
        get() = InviteClient(networkConfig, deviceIdentity.id) {
            // The device's own credential header is preferred; without a stored credential the
            // configured API token is sent as a bearer header.
            credentialStore.load(deviceIdentity.id)?.authorizationHeader ?: "Bearer ${networkConfig.apiToken}"
        }
    /**
     * Also rebuilt on every access, so it always carries the current device id.
     */
    internal val migrationClient: DeviceMigrationClient
        get() = DeviceMigrationClient(networkConfig.serverUrl, deviceIdentity.id)
    internal val touchSessions by lazy { TouchSessions.get(this) }
    internal val audioCalls by lazy { AudioCalls.get(this) }

    /**
     * Backed by Compose state, so the navigation effect in ChatRoot reruns when an intent or a
     * screen sets a new conversation; null means nothing is requested.
     */
    private val requestedConversation = mutableStateOf<String?>(null)
    internal var requestedConversationId: String?
        get() = requestedConversation.value
        set(value) { requestedConversation.value = value }
    /**
     * Compose state for the same reason; true asks the screens to open the contacts.
     */
    private val contactsRequested = mutableStateOf(false)
    internal var requestedContacts: Boolean
        get() = contactsRequested.value
        set(value) { contactsRequested.value = value }
    // The MIME type of the share intent, passed on as the share type of the picked media.
    internal var incomingMediaType: String? = null
        /**
         * Written only in acceptIntent and only when media were accepted, so after a text-only
         * share it can still hold an earlier media type.
         */
        private set
    /**
     * Pending shares; while either is non-null, SharedContentTarget shows the chat picker.
     */
    private val sharedText = mutableStateOf<String?>(null)
    private val sharedMedia = mutableStateOf<List<Uri>?>(null)
    /**
     * True when finishing an interrupted logout threw; MessengerRoot then shows nothing but the
     * retry screen.
     */
    private val logoutFailed = mutableStateOf(false)

    /**
     * Assigned in onCreate, before the resume, leave-hint and picture-in-picture callbacks that
     * use them.
     */
    private lateinit var musicPictureInPicture: MusicPictureInPicture
    private lateinit var callPermissions: CallPermissions
    private var nearbyChatUi: NearbyChatUi? = null

    override fun attachBaseContext(newBase: Context) {
        // The base context passes through AppLanguage.wrap before the activity attaches it, so
        // resources read here come from the wrapped context.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge to edge, so the window's insets (the keyboard's too) reach the screens, which pad for them.
        enableEdgeToEdge()
        musicPictureInPicture = MusicPictureInPicture(this)
        callPermissions = CallPermissions(this)
        nearbyChatUi = NearbyChatUi.create(this)
        // Logout and rejoin are settled before acceptIntent and setContent, so the first
        // composition reads the final account state.
        completePendingLogout()
        // A failing rejoin completion is swallowed here; it threw before finishRejoin ran, so the
        // rejoin is still pending at the next start.
        runCatching { RejoinCoordinator(this).completePendingReset() }
        // Read before setContent, so a notification's conversation is already requested at first
        // composition.
        acceptIntent(intent)
        setContent {
            // MessengerRoot sits inside the launch reveal, the gesture scene and the theme, in
            // that order from the inside out.
            PrivateMessengerTheme { GestureScene { UzelLaunchReveal { MessengerRoot() } } }
        }
        // Bound after setContent; the resume, leave-hint and picture-in-picture callbacks below
        // forward to this same object.
        musicPictureInPicture.bind()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent before acceptIntent reads it.
        setIntent(intent)
        acceptIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        musicPictureInPicture.onResume()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Forwarded so the music picture-in-picture helper learns that the user is leaving the
        // app.
        musicPictureInPicture.onUserLeaveHint()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        musicPictureInPicture.onModeChanged(isInPictureInPictureMode)
    }

    // A logout interrupted by the process ending is finished before any screen reads the account.
    private fun completePendingLogout() {
        // Recomputed on each call, so a successful retry from LogoutRetryScreen resets the flag
        // and MessengerRoot moves on to the account screens.
        logoutFailed.value = runCatching { AccountLogout(applicationContext).completePending() }.isFailure
    }

    // Takes a notification's conversation, place or contacts request, or text and media shared from
    // another app; a rejected share is reported and dropped.
    private fun acceptIntent(intent: Intent) {
        // Each extra sets state only when present, so an intent without it keeps the request an
        // earlier intent made.
        intent.getStringExtra(EXTRA_CONVERSATION_ID)?.let { requestedConversationId = it }
        intent.getStringExtra("place")?.let { chatViewModel.requestedPlace.value = it }
        // A false or missing contacts extra never clears an earlier contacts request.
        if (intent.getBooleanExtra(EXTRA_CONTACTS, false)) requestedContacts = true
        try {
            // Text is stored first, so if media parsing then throws, the accepted text still
            // stays.
            incomingTextShare(intent)?.let { sharedText.value = it }
            incomingMediaShare(this, intent)?.let {
                incomingMediaType = intent.type
                sharedMedia.value = it
            }
        } catch (rejected: IncomingShareException) {
            // The rejection message is shown as a long toast; the navigation extras above are
            // already applied.
            Toast.makeText(this, rejected.message, Toast.LENGTH_LONG).show()
        }
    }

    internal fun notificationNavigationHandled() {
        // Called once a screen has acted on a request, so the same conversation or contacts
        // request is not opened again when the effects rerun.
        requestedConversationId = null
        requestedContacts = false
    }

    /**
     * Runs an enrollment step for the current device id, one at a time across the app (recovery
     * takes the same lock).
     */
    internal suspend fun <T> enrollmentTransaction(block: suspend (deviceId: String) -> T): T =
        withContext(Dispatchers.IO) {
            // The device id is read only after the lock is taken, so the block sees the id as it
            // stands once any earlier enrollment step has finished.
            PendingEnrollment.transactions.withLock { block(deviceIdentity.id) }
        }

    internal fun saveEnrollment(result: RedeemedInvite, enrollment: PendingEnrollment) {
        // Saving, the read-back check, activation and clearing all run in that order inside
        // withCurrentIdentity's block.
        PendingEnrollment.withCurrentIdentity(deviceIdentity, result.credential.deviceId) {
            credentialStore.save(result.credential)
            // The stored secret must read back unchanged before the pending enrollment is cleared.
            check(credentialStore.load(result.credential.deviceId)?.secret == result.credential.secret)
            // Reached only after the read-back check passes; a mismatch throws
            // IllegalStateException and leaves the pending enrollment uncleared.
            activationStore.markActivated(result.displayName, result.avatarId)
            enrollment.clear()
        }
    }

    internal fun installUpdate() {
        // The update view model gets a launcher so the intent it builds starts from this activity.
        updateViewModel.install { startActivity(it) }
    }

    internal fun showMiniCassette(): String? = musicPictureInPicture.open()

    internal fun recreateAtChatList() {
        // The requested conversation and contacts are dropped before the activity is rebuilt.
        notificationNavigationHandled()
        requestedContacts = false
        recreate()
    }

    @Composable
    private fun MessengerRoot() {
        // Seeded once from the stores; the effect below receives these states to keep them
        // current.
        val activated = remember { mutableStateOf(activationStore.isActivated) }
        val displayName = remember { mutableStateOf(activationStore.displayName) }
        val avatarId = remember { mutableStateOf(activationStore.avatarId) }
        // Whether this device holds its own credential; ChatRoot uses it to choose between the
        // transfer-code screen and normal sync.
        val hasIndividualCredential = remember { mutableStateOf(credentialStore.load(deviceIdentity.id) != null) }
        // Sign-in by number stays on its screen past activation, until the new code was shown.
        val recovering = rememberSaveable { mutableStateOf(ShumRecoveryController.needsRestoreScreen(this)) }
        // Keyed on Unit, so these run once while MessengerRoot stays composed and are cancelled
        // when it leaves.
        LaunchedEffect(Unit) { collectActivationState(this@MainActivity, activated, displayName, avatarId, hasIndividualCredential) }
        LaunchedEffect(Unit) { enrollIfNeeded(this@MainActivity) }
        // Keyed on activation, so it runs again when the account becomes activated.
        LaunchedEffect(activated.value) { startNotificationsIfActivated(this@MainActivity, activated) }
        when {
            // Checked first, so a failed logout hides both the welcome and the chat screens.
            logoutFailed.value -> LogoutRetryScreen(onRetry = ::completePendingLogout)
            // Example: with activated true and recovering true, WelcomeRoot is still shown, and it
            // shows ShumRecoveryScreen.
            !activated.value || recovering.value -> WelcomeRoot(recovering)
            else -> ChatRoot(activated, displayName, avatarId, hasIndividualCredential.value)
        }
    }

    // Not signed in: the welcome with the invite form, and sign-in by shum-number with its
    // recovery code.
    @Composable
    private fun WelcomeRoot(recoveringState: MutableState<Boolean>) {
        // Delegates to MessengerRoot's saveable state, so leaving recovery here also lets
        // MessengerRoot switch to the chat root once activated.
        var recovering by recoveringState
        if (recovering) {
            // Finishing and leaving a pending recovery both hand back to the invite screen, or to
            // the chat root when already activated.
            ShumRecoveryScreen(
                controller = remember { ShumRecoveryController(this) },
                setup = false,
                onFinished = { recovering = false },
                onLeavePending = { recovering = false },
            )
        } else {
            // onActivated stays empty; MessengerRoot switches screens from the activated state
            // instead.
            InviteScreen(
                onRedeemInvite = { code, name, avatar -> redeemInvite(code, name, avatar) },
                onActivated = {},
                onRecover = { recovering = true },
            )
        }
    }

    @Composable
    private fun ChatRoot(
        activated: MutableState<Boolean>,
        displayName: MutableState<String>,
        avatarId: MutableState<String?>,
        hasIndividualCredential: Boolean,
    ) {
        // These flows are collected only while the lifecycle is at least started.
        val accessRevoked by chatViewModel.accessRevoked.collectAsStateWithLifecycle()
        val authenticationRequired by chatViewModel.authenticationRequired.collectAsStateWithLifecycle()
        val socialEnabled = chatViewModel.socialEnabled.collectAsStateWithLifecycle()
        val conversations = chatViewModel.conversations.collectAsStateWithLifecycle()
        // Plain remember, so a rotation drops a shown rejoin error, while the saveable flags below
        // survive it.
        var rejoinError by remember { mutableStateOf<String?>(null) }
        // Once the user picks later, the transfer-code screen stays hidden for this saved state,
        // even if authentication is required again.
        var migrationLater by rememberSaveable { mutableStateOf(false) }
        var recoverySetup by rememberSaveable { mutableStateOf(false) }
        val showSettings = rememberSaveable { mutableStateOf(false) }
        val showAvatarChange = rememberSaveable { mutableStateOf(false) }
        val showParticipants = rememberSaveable { mutableStateOf(false) }
        val showConversations = rememberSaveable { mutableStateOf(false) }
        val showCalls = rememberSaveable { mutableStateOf(false) }
        // Starts empty and reloads whenever the credential flag changes; SocialScreens receives an
        // empty number as null.
        val ownNumber by produceState("", hasIndividualCredential) { SettingsNumberLoader(hasIndividualCredential, this@MainActivity).load(this) }
        // Visibility follows the lifecycle: true on start, and false on stop or when the effect
        // leaves composition, for the view model, the calls and the touch sessions alike.
        LifecycleStartEffect(chatViewModel) {
            chatViewModel.setAppVisible(true)
            audioCalls.visible(true)
            touchSessions.visible(true)
            onStopOrDispose { chatViewModel.setAppVisible(false); audioCalls.visible(false); touchSessions.visible(false) }
        }
        // Restarted whenever the credential flag changes, so the sync loop always runs for the
        // credential state the device has now.
        LaunchedEffect(hasIndividualCredential) { ConnectionSyncLoop(chatViewModel, this).run(hasIndividualCredential) }
        LaunchedEffect(hasIndividualCredential) {
            // Server change notifications are followed only while the device has its own
            // credential.
            if (hasIndividualCredential) SyncScheduler.followChanges(chatViewModel.repository::awaitChanges)
        }
        // Reruns on a new request, on a change in the conversation list or on a change of the
        // social flag, so a request is looked at again once its conversation has loaded.
        LaunchedEffect(requestedConversationId, requestedContacts, conversations.value, socialEnabled.value) {
            clearRequestedNavigation(this@MainActivity, showSettings, showAvatarChange)
            openRequestedConversation(this@MainActivity, socialEnabled, activated, showParticipants, showConversations, conversations)
        }
        LaunchedEffect(showParticipants.value, showConversations.value, showAvatarChange.value, showSettings.value, socialEnabled.value) {
            updateConversationVisibility(this@MainActivity, socialEnabled, showParticipants, showConversations, showAvatarChange, showSettings)
        }
        // Revoked access outranks every other screen, and the early return also keeps the overlays
        // below from composing.
        if (accessRevoked) {
            AccessRevokedScreen(
                onRequestNewInvite = {
                    try {
                        // begin throws while a shum-number save or restore is pending, and its
                        // message is then shown on this screen.
                        RejoinCoordinator(this).begin()
                        // The view models hold the revoked identity's repository: the recreated
                        // activity builds them for the new one.
                        viewModelStore.clear()
                        recreate()
                    } catch (error: Exception) {
                        rejoinError = error.message
                    }
                },
                errorMessage = rejoinError,
            )
            return
        }
        // An account without its own device credential, or whose credential the server refused,
        // is offered the one-time transfer code.
        if ((!hasIndividualCredential || authenticationRequired) && !migrationLater) {
            // The transfer runs inside enrollmentTransaction through EnrollmentCredentialLambda,
            // and a successful one retries sync.
            DeviceMigrationScreen(
                recoveringAccess = authenticationRequired,
                onMigrate = EnrollmentCredentialLambda(this)::invoke,
                onMigrated = { chatViewModel.retrySync() },
                onLater = { migrationLater = true },
            )
            return
        }
        // Shum-number setup, opened from settings, replaces the chat screens until it is finished
        // or left.
        if (recoverySetup) {
            ShumRecoveryScreen(
                controller = remember { ShumRecoveryController(this) },
                setup = true,
                onFinished = { recoverySetup = false },
                onLeavePending = { recoverySetup = false },
            )
            return
        }
        if (socialEnabled.value) {
            // Calls start only from the callPermissions callback, and its flag is passed on as the
            // video choice.
            SocialScreens(
                viewModel = chatViewModel,
                ownDeviceId = deviceIdentity.id,
                requestedConversationId = requestedConversationId,
                requestedContacts = requestedContacts,
                onNotificationHandled = notificationHandler,
                onCalls = { showCalls.value = true },
                onCreateInvite = { createInvite(it) },
                onLogout = { logoutAndRestart(this) },
                onRecovery = { recoverySetup = true },
                onSaveAvatar = { AvatarUpdateLambda(this, avatarId, showAvatarChange)(it) },
                onSaveName = { updateDisplayName(it, displayName) },
                nearby = nearbyChatUi,
                ownNumber = ownNumber.ifEmpty { null },
                onSaveMood = { syncOwnMood(it) },
                onCall = { c, n, v -> callPermissions.request(v) { video -> audioCalls.start(c, n, video) } },
                onTouch = startTouchSession,
                onUpdates = updateViewModel::open,
            )
        } else {
            LegacyChatRoot(showParticipants)
        }
        // Picking a conversation from the history closes it and requests that conversation, which
        // the navigation effect above then handles.
        if (showCalls.value) CallHistoryScreen({ showCalls.value = false }) { showCalls.value = false; requestedConversationId = it }
        SharedContentTarget()
        CallsOverlay()
        GestureNotificationHost(
            viewModel = chatViewModel,
            owner = deviceIdentity.id,
            visibleConversationId = chatViewModel.currentConversationId.collectAsStateWithLifecycle().value,
            onOpenChat = { requestedConversationId = it },
        )
        // InstallUpdateReference is itself a () -> Unit, so it is passed straight in as the
        // install action.
        UpdateDialog(updateViewModel, onInstall = InstallUpdateReference(this))
    }

    // Before the server turns on the social routes: the chat, and the participants over it.
    @Composable
    private fun LegacyChatRoot(showParticipants: MutableState<Boolean>) {
        // Only CHAT and PARTICIPANTS are reachable here, and the one flag chooses between them.
        val destination = if (showParticipants.value) MainDestination.PARTICIPANTS else MainDestination.CHAT
        BackHandler(participantsBackEnabled(showParticipants.value)) { showParticipants.value = false }
        // Each destination change cross-fades over 250 ms; a participant's direct conversation
        // closes the participants screen only when the conversation actually opened.
        AnimatedContent(destination, transitionSpec = {
            fadeIn(tween(SCREEN_TRANSITION_MILLIS)) togetherWith fadeOut(tween(SCREEN_TRANSITION_MILLIS))
        }) { shown ->
            if (shown == MainDestination.PARTICIPANTS) ParticipantsScreen(
                viewModel = chatViewModel,
                ownDeviceId = deviceIdentity.id,
                onBack = { showParticipants.value = false },
                onRevokeParticipant = { revokeParticipant(it) },
                onOpenDirectConversation = { chatViewModel.openDirectConversation(it.deviceId) { opened -> if (opened) showParticipants.value = false } },
            ) else ChatScreen(
                viewModel = chatViewModel,
                ownDeviceId = deviceIdentity.id,
                chat = null,
                chats = emptyList(),
                onBack = { showParticipants.value = true },
                onDetails = { showParticipants.value = true },
                onOpenChat = { chatViewModel.selectConversation(it) },
            )
        }
    }

    // The call and touch-session overlays; a connected video call the user expanded opens its window.
    @Composable
    private fun CallsOverlay() {
        // Kept as State objects and handed to videoCallAutoOpen, so it reads their current values.
        val call = audioCalls.state.collectAsStateWithLifecycle()
        val expanded = audioCalls.expanded.collectAsStateWithLifecycle()
        val videoWindowHosted = audioCalls.videoWindowHosted.collectAsStateWithLifecycle()
        val touch by touchSessions.state.collectAsStateWithLifecycle()
        // Reruns on any change of call state, expansion or hosted window, so the auto-open
        // decision is made again each time.
        LaunchedEffect(call.value, expanded.value, videoWindowHosted.value) { videoCallAutoOpen(this@MainActivity, call, expanded, videoWindowHosted) }
        // Accepting a call asks for permissions first, and the camera turns on only when
        // permission is granted.
        CallOverlay(
            audioCalls,
            onAccept = { video -> callPermissions.request(video) { allowed -> audioCalls.accept(allowed) } },
            requestedAnswer = null,
            consumed = {},
            onReturnChat = { requestedConversationId = it },
            onCameraRequest = { callPermissions.request(true) { allowed -> if (allowed) audioCalls.camera(true) } },
            touchSessionChat = touch?.chat,
            onTouch = startTouchSession,
        )
        TouchOverlay(touchSessions, audioCalls)
    }

    // Text or media shared from another app waits here for the chat it goes to.
    @Composable
    private fun SharedContentTarget() {
        // Both values are read before the early return, so this composable recomposes when either
        // share changes.
        val text = sharedText.value
        val media = sharedMedia.value
        // With nothing shared, neither the dialog nor the chat list collection runs.
        if (text == null && media == null) return
        val chats by chatViewModel.socialConversations.collectAsStateWithLifecycle()
        // When both are pending, the chosen chat gets the text and the media is not sent on that
        // pick; dismissing clears both.
        ForwardMessageDialog(
            chats = chats,
            onDismiss = {
                sharedText.value = null
                sharedMedia.value = null
            },
            appOnly = true,
        ) { conversationId ->
            if (text != null) AcceptSharedTextLambda(this, text).invoke(conversationId)
            else chooseMediaForConversation(this, media.orEmpty(), conversationId)
        }
    }

    companion object {
        // Extras of the intent a message notification opens: the conversation, or the contacts.
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_CONTACTS = "contacts"
    }
}
