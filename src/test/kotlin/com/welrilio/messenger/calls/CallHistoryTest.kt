/*
 * Creates Боря on the local server through InviteClient, has him issue an invite code, and joins
 * the app with it. The new chat's id is read from the first chat-row- test tag, and a finished
 * call with Боря is saved straight into CallHistory for that chat. The test then opens the history
 * from the header and follows the call row into the chat's message list. waitFor polls the
 * semantics tree for up to 20 s between steps.
 */
package com.welrilio.messenger.calls

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.ui.BuiltInAvatars
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Call history from the chat list: Боря invites this phone, an ended call with him is saved, and it shows. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * 125 seconds formats as 2:05 (2 × 60 + 5), and the record's incoming flag gives Входящий.
     */
    private val callRow = hasText("☎ Входящий · 2:05")

    /**
     * waitUntil throws ComposeTimeoutException if no matching node appears within 20 000 ms.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Joins by Боря's invite, saves a finished 2:05 call from him, then runs [then] on the chat list. */
    private fun joinWithCall(then: () -> Unit) {
        val config = NetworkConfig.fromBuild()
        val peer = UUID.randomUUID().toString()
        val code = runBlocking {
            // Redeems the bootstrap invite as Боря with the second built-in avatar; the credential
            // signs the next client's requests.
            val credential = InviteClient(config, peer).redeem(server.bootstrapInvite, "Боря", BuiltInAvatars.all[1].id).credential
            // The code Боря creates is the invite this phone joins with.
            InviteClient(config, peer) { credential.authorizationHeader }.create(false).code
        }
        launchApp().use {
            compose.joinWith(code)
            // Any node whose test tag starts with chat-row- counts as a chat row.
            val row = SemanticsMatcher("chat row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chat-row-") == true }
            waitFor(row)
            // Stripping the prefix gives the chat id; a tag "chat-row-abc" yields "abc".
            val chat = compose.onAllNodes(row).fetchSemanticsNodes().first().config[SemanticsProperties.TestTag].removePrefix("chat-row-")
            // Id "c1" is what the call-row-c1 tag below refers to, and 125 seconds is the 2:05 the
            // row shows.
            CallHistory.get(context).save(CallRecord("c1", chat, "Боря", null, true, System.currentTimeMillis(), 125, ""))
            // then runs while the launched app is still open; use closes it afterwards.
            then()
        }
    }

    @Test
    fun headerButtonListsCallAndOpensItsChat() = joinWithCall {
        compose.onNodeWithTag("open-call-history").performClick()
        waitFor(callRow)
        compose.onNodeWithTag("call-row-c1").performClick()
        // The same call text must now appear inside the message list, proving the row opened
        // Боря's chat.
        waitFor(callRow and hasAnyAncestor(hasTestTag("message-list")))
    }

    companion object {
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
