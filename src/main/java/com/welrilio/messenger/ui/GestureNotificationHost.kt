/*
 * Plays each new incoming or outgoing gesture once as a full-screen overlay, or, when none is
 * playable, shows a dialog for the latest own gesture that failed to send. The inbox is reread
 * from the message database on the IO dispatcher whenever the social snapshot, the visible
 * messages or a sync progress event changes. Handled client ids are stored in a preferences file,
 * so they stay handled after a restart, and capProcessed limits how many are kept. Playback starts
 * only while the screen is resumed and no other overlay is showing.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.displayTitle
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * visibleConversationId hides the open-chat action in the failure dialog when that chat is already
 * on screen, and onOpenChat receives the failed gesture's conversation id.
 */
@Composable
fun GestureNotificationHost(
    viewModel: ChatViewModel,
    owner: String,
    visibleConversationId: String? = null,
    onOpenChat: (String) -> Unit,
) {
    val context = LocalContext.current
    val socialSnapshot by viewModel.socialSnapshot.collectAsStateWithLifecycle()
    val visibleMessages by viewModel.messages.collectAsStateWithLifecycle()
    // The file name hashes the owner together with the encryption server id, so each owner and
    // server pair keeps its own processed set.
    val preferences = remember(owner) {
        val endpoint = NetworkConfig.fromBuild().encryptionServerId
        context.getSharedPreferences(
            "gesture-notices-${Photo.digest("$owner|$endpoint".toByteArray())}",
            Context.MODE_PRIVATE,
        )
    }
    var processed by remember(owner) {
        // Stored entries may carry a suffix after ':', and only the part before it is compared
        // with clientId, so "abc:1" counts as "abc".
        mutableStateOf(
            (preferences.getStringSet("seen", emptySet()).orEmpty() +
                preferences.getStringSet("played", emptySet()).orEmpty())
                .map { it.substringBefore(':') }
                .toSet(),
        )
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    var inbox by remember(owner) { mutableStateOf<List<Message>>(emptyList()) }
    var refresh by remember { mutableIntStateOf(0) }
    var playback by remember { mutableStateOf<GesturePlayback?>(null) }

    // Each sync progress emission bumps refresh, which is a key of the next effect and forces a
    // reread.
    LaunchedEffect(owner) { SyncProgress.changes.collect { refresh++ } }
    LaunchedEffect(owner, socialSnapshot, visibleMessages, refresh) {
        inbox = withContext(Dispatchers.IO) {
            // If the device identity no longer matches owner, the inbox is empty, so nothing plays
            // for another account.
            if (DeviceIdentity(context).id != owner) emptyList()
            else MessageDatabase(context).use { it.readGestureInbox() }
        }
    }

    // Messages that GestureEvent.from cannot parse give null, which is not false, so they are
    // never playable.
    val playable = inbox.filter { message ->
        message.clientId !in processed &&
            GestureEvent.from(message)?.accept == false
    }
    // Latest gesture that is neither failed nor an incoming one still pending.
    val terminalMessage = playable.lastOrNull {
        !(it.status == MessageStatus.FAILED ||
            (!it.isOwn && it.status == MessageStatus.PENDING))
    }
    // Keying the effect on the id rather than the message restarts it only when the candidate
    // changes.
    val terminalFingerprint = terminalMessage?.clientId

    // playback and lifecycleState are keys, so when an overlay closes or the screen resumes, the
    // current candidate is tried again.
    LaunchedEffect(terminalFingerprint, playback, lifecycleState) {
        val message = terminalMessage ?: return@LaunchedEffect
        if (playback != null) return@LaunchedEffect
        if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // The id is written with a blocking commit before playback is set, so a restart during
        // playback cannot replay it.
        val updated = capProcessed(processed + message.clientId, inbox)
        withContext(Dispatchers.IO) {
            preferences.edit()
                .putStringSet("seen", updated)
                .putStringSet("played", updated)
                .commit()
        }
        processed = updated
        playback = GesturePlayback(
            id = message.clientId,
            kind = GestureEvent.from(message)!!.kind,
        )
    }

    val failed = playable.lastOrNull { it.isOwn && it.status == MessageStatus.FAILED }
    // The failure dialog is composed inline, only when no playable gesture qualifies and nothing
    // is playing.
    if (failed != null && playback == null && terminalMessage == null &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        val kind = GestureEvent.from(failed)!!.kind
        val conversation = socialSnapshot?.conversations?.firstOrNull {
            it.conversationId == failed.conversationId
        }
        GestureDialog(
            eventId = failed.clientId,
            name = conversation?.title ?: uiText(R.string.copy_57c51a9cc014, "Жест"),
            kind = kind,
            title = kind.displayTitle,
            status = uiText(R.string.copy_f4dff0cffdb2, "Жест не отправлен"),
            actions = if (failed.conversationId != visibleConversationId) {
                listOf(
                    GestureDialogAction(
                        text = uiText(R.string.copy_e6463e399d9d, "Открыть чат"),
                    ) {
                        onOpenChat(failed.conversationId)
                    },
                )
            } else {
                emptyList()
            },
            onDismiss = {
                val updated = capProcessed(processed + failed.clientId, inbox)
                processed = updated
                preferences.edit().putStringSet("seen", updated).apply()
            },
        )
    }

    playback?.let { active ->
        Dialog(
            onDismissRequest = { playback = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                GestureOverlay(request = active) {
                    // The check ignores a late callback from an earlier overlay, so it cannot
                    // close a newer one.
                    if (playback == active) playback = null
                }
            }
        }
    }
}

// Keeps at most 256 processed ids. Ids still in the inbox sort last (the sort is stable), so they
// are the ones kept and can't replay.
private fun capProcessed(ids: Set<String>, inbox: List<Message>): Set<String> =
    ids.toList().sortedBy { id -> inbox.any { it.clientId == id } }.takeLast(256).toSet()
