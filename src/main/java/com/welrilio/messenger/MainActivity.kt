package com.welrilio.messenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.welrilio.messenger.calls.CallPermissions
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.media.IncomingShareException
import com.welrilio.messenger.media.incomingMediaShare
import com.welrilio.messenger.media.incomingTextShare
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DeviceMigrationClient
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PendingEnrollment
import com.welrilio.messenger.network.RedeemedInvite
import com.welrilio.messenger.ui.DeviceMigrationScreen
import com.welrilio.messenger.ui.InviteScreen
import com.welrilio.messenger.ui.LogoutRetryScreen
import com.welrilio.messenger.ui.UzelLaunchReveal
import com.welrilio.messenger.updates.UpdateDialog
import com.welrilio.messenger.updates.UpdateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

const val SCREEN_TRANSITION_MILLIS = 250

/**
 * Back handling is enabled exactly when participants are shown.
 */
fun participantsBackEnabled(showParticipants: Boolean): Boolean {
    return showParticipants
}

// Hosts every screen: the welcome and sign-in screens until the device holds an account, then the
// chat root with the call, touch, gesture, update and music overlays on top.
class MainActivity : ComponentActivity() {
    internal val updateViewModel: UpdateViewModel by viewModels()
    internal val activationStore by lazy { ActivationStore(this) }
    internal val credentialStore by lazy { DeviceCredentialStore(this) }
    internal val deviceIdentity by lazy { DeviceIdentity(this) }
    internal val networkConfig by lazy { NetworkConfig.fromBuild() }
    // Built on each use, so a device id replaced by a rejoin or logout is never sent stale.
    internal val inviteClient: InviteClient
        get() = InviteClient(networkConfig, deviceIdentity.id) {
            credentialStore.load(deviceIdentity.id)?.authorizationHeader ?: "Bearer ${networkConfig.apiToken}"
        }
    internal val migrationClient: DeviceMigrationClient
        get() = DeviceMigrationClient(networkConfig.serverUrl, deviceIdentity.id)

    private val requestedConversation = mutableStateOf<String?>(null)
    internal var requestedConversationId: String?
        get() = requestedConversation.value
        set(value) { requestedConversation.value = value }
    private val contactsRequested = mutableStateOf(false)
    internal var requestedContacts: Boolean
        get() = contactsRequested.value
        set(value) { contactsRequested.value = value }
    // The MIME type of the share intent, passed on as the share type of the picked media.
    internal var incomingMediaType: String? = null
        private set
    private val sharedText = mutableStateOf<String?>(null)
    private val sharedMedia = mutableStateOf<List<Uri>?>(null)
    private val logoutFailed = mutableStateOf(false)

    private lateinit var callPermissions: CallPermissions

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callPermissions = CallPermissions(this)
        acceptIntent(intent)
        setContent {
            UzelLaunchReveal { MessengerRoot() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        acceptIntent(intent)
    }

    // Takes a notification's conversation or contacts request, or text and media shared from
    // another app; a rejected share is reported and dropped.
    private fun acceptIntent(intent: Intent) {
        intent.getStringExtra(EXTRA_CONVERSATION_ID)?.let { requestedConversationId = it }
        if (intent.getBooleanExtra(EXTRA_CONTACTS, false)) requestedContacts = true
        try {
            incomingTextShare(intent)?.let { sharedText.value = it }
            incomingMediaShare(this, intent)?.let {
                incomingMediaType = intent.type
                sharedMedia.value = it
            }
        } catch (rejected: IncomingShareException) {
            Toast.makeText(this, rejected.message, Toast.LENGTH_LONG).show()
        }
    }

    internal fun notificationNavigationHandled() {
        requestedConversationId = null
        requestedContacts = false
    }

    /**
     * Runs an enrollment step for the current device id, one at a time across the app (recovery
     * takes the same lock).
     */
    internal suspend fun <T> enrollmentTransaction(block: suspend (deviceId: String) -> T): T =
        withContext(Dispatchers.IO) {
            PendingEnrollment.transactions.withLock { block(deviceIdentity.id) }
        }

    internal fun saveEnrollment(result: RedeemedInvite, enrollment: PendingEnrollment) {
        PendingEnrollment.withCurrentIdentity(deviceIdentity, result.credential.deviceId) {
            credentialStore.save(result.credential)
            // The stored secret must read back unchanged before the pending enrollment is cleared.
            check(credentialStore.load(result.credential.deviceId)?.secret == result.credential.secret)
            activationStore.markActivated(result.displayName, result.avatarId)
            enrollment.clear()
        }
    }

    internal fun installUpdate() {
        updateViewModel.install { startActivity(it) }
    }

    internal fun recreateAtChatList() {
        notificationNavigationHandled()
        requestedContacts = false
        recreate()
    }

    @Composable
    private fun MessengerRoot() {
        val activated = remember { mutableStateOf(activationStore.isActivated) }
        val hasIndividualCredential = remember { mutableStateOf(credentialStore.load(deviceIdentity.id) != null) }
        when {
            logoutFailed.value -> LogoutRetryScreen(onRetry = {})
            !activated.value -> InviteScreen(
                onRedeemInvite = { code, name, avatar -> redeemInvite(code, name, avatar) },
                onActivated = {
                    activated.value = activationStore.isActivated
                    hasIndividualCredential.value = credentialStore.load(deviceIdentity.id) != null
                },
            )
            else -> ChatRoot(hasIndividualCredential.value)
        }
    }

    @Composable
    private fun ChatRoot(hasIndividualCredential: Boolean) {
        var migrationLater by rememberSaveable { mutableStateOf(false) }
        // An account without its own device credential is offered the one-time transfer code.
        if (!hasIndividualCredential && !migrationLater) {
            DeviceMigrationScreen(
                onMigrate = EnrollmentCredentialLambda(this)::invoke,
                onMigrated = {},
                onLater = { migrationLater = true },
            )
            return
        }
        UpdateDialog(updateViewModel, onInstall = InstallUpdateReference(this))
    }

    companion object {
        // Extras of the intent a message notification opens: the conversation, or the contacts.
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_CONTACTS = "contacts"
    }
}
