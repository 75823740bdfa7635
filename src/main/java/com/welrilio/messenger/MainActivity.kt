package com.welrilio.messenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.media.IncomingShareException
import com.welrilio.messenger.media.incomingMediaShare
import com.welrilio.messenger.media.incomingTextShare
import com.welrilio.messenger.ui.UzelLaunchReveal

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

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        acceptIntent(intent)
        setContent {
            UzelLaunchReveal { }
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

    internal fun recreateAtChatList() {
        notificationNavigationHandled()
        recreate()
    }

    companion object {
        // Extras of the intent a message notification opens: the conversation, or the contacts.
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_CONTACTS = "contacts"
    }
}
